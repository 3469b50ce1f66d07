# Stand-in for the admin back end that apigen posts its interfaces to; not the real server.
# Usage: python3 stubs/admin_server.py --port 8089 --key KEY --store FILE
# Each POST body is one interface; valid ones are kept in FILE, keyed by method and path.
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, HTTPServer

parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=8089)
parser.add_argument("--key", required=True)
parser.add_argument("--store", required=True)
args = parser.parse_args()


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            api = json.loads(body.decode("utf-8"))
        except ValueError:
            api = None
        if not isinstance(api, dict):
            api = {}
        if not api.get("method") or not api.get("path"):
            status = 400
        elif api.get("apikey") != args.key:
            status = 401
        else:
            status = 200
            stored = []
            if os.path.exists(args.store):
                with open(args.store, encoding="utf-8") as f:
                    stored = json.load(f)
            stored = [item for item in stored if (item["method"], item["path"]) != (api["method"], api["path"])]
            stored.append(api)
            with open(args.store, "w", encoding="utf-8") as f:
                json.dump(stored, f, ensure_ascii=False, indent=2)
        print(status, api.get("method"), api.get("path"), flush=True)
        reply = json.dumps({"status": status}).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)

    def log_message(self, format, *log_args):
        pass


HTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
