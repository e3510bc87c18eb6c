#!/usr/bin/env python3
"""Stand-in for the licence server (stubs/): the real one can't be had here, and this one knows
no keys, so it always refuses. It answers the app's form-encoded POSTs to /api_verify.php,
/api_register.php and /api_trial.php with JSON {"success": false, "message": ...}; the message
names what was asked, or is MESSAGE when one is given (say "License expired").

    python3 stubs/license_server.py [PORT [MESSAGE]]      (PORT 8090 by default, on 127.0.0.1)

The app asks it once started with -Dencoderapp.license_server=http://127.0.0.1:PORT.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
MESSAGE = sys.argv[2] if len(sys.argv) > 2 else ""


def refusal(path, form):
    if MESSAGE:
        return MESSAGE
    if path == "/api_verify.php":
        return "License key not found: " + form.get("license_key", [""])[0]
    if path == "/api_register.php":
        return "Registration refused for " + form.get("full_name", [""])[0]
    return "No trial for device " + form.get("device_id", [""])[0]


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path not in ("/api_verify.php", "/api_register.php", "/api_trial.php"):
            self.send_error(404)
            return
        length = int(self.headers.get("Content-Length") or 0)
        form = parse_qs(self.rfile.read(length).decode("utf-8"))
        body = json.dumps({"success": False, "message": refusal(self.path, form)}).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
