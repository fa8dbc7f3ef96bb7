"""Stand-in for the WMS backend that the TSD app (ru.velravo.wms.tsd) calls.

Serves only the calls the app makes (POST /api/auth/login and POST /api/exec),
for runs and tests on this machine. Data comes from wms_data.json next to this
script; all state lives in memory and nothing is written back.

Usage: python3 stubs/wms_server.py [PORT]   (default 8080, binds 127.0.0.1)
"""
import json
import os
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "wms_data.json")
with open(DATA_FILE, encoding="utf-8") as f:
    DATA = json.load(f)

LOCK = threading.Lock()
TOKENS = set()   # access tokens issued by /api/auth/login
EVENTS = {}      # eventId -> stored event (with deviceId)
LISTS = {"Defect": "defects", "Label": "labels", "Cell": "cells"}


def apply_event(ev):
    """Apply a newly stored event to the state. Caller holds LOCK."""
    if ev.get("action") != "PICK":
        return
    payload = ev.get("payload") or {}
    for task in DATA["tasks"]:
        if task["id"] == payload.get("taskId"):
            task["status"] = "PICKED"
            task["picked_qty"] = payload.get("qty", task["qty"])


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def send_json(self, code, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        obj = json.loads(self.rfile.read(length).decode("utf-8") or "null")
        if not isinstance(obj, dict):
            raise ValueError("JSON object expected")
        return obj

    def do_GET(self):
        self.send_json(404, {"error": "not found"})

    def do_POST(self):
        if self.path == "/api/auth/login":
            self.login()
        elif self.path == "/api/exec":
            self.execute()
        else:
            self.send_json(404, {"error": "not found"})

    def login(self):
        try:
            req = self.read_json()
        except ValueError:
            return self.send_json(401, {"error": "bad request body"})
        for user in DATA["users"]:
            if user["email"] == req.get("email") and user["password"] == req.get("password"):
                token = secrets.token_urlsafe(32)
                with LOCK:
                    TOKENS.add(token)
                return self.send_json(200, {"accessToken": token})
        self.send_json(401, {"error": "invalid email or password"})

    def execute(self):
        auth = self.headers.get("x-authorization") or ""
        token = auth[len("Bearer "):] if auth.startswith("Bearer ") else ""
        with LOCK:
            known = token in TOKENS
        if not known:
            return self.send_json(401, {"error": "missing or unknown token"})
        try:
            req = self.read_json()
        except ValueError:
            return self.send_json(400, {"error": "bad request body"})
        obj, cmd = req.get("object"), req.get("command")
        params = req.get("params") or {}
        with LOCK:
            if obj == "Picking" and cmd == "list":
                status = params.get("status")
                tasks = [dict(t) for t in DATA["tasks"] if not status or t["status"] == status]
                return self.send_json(200, {"tasks": tasks})
            if obj in LISTS and cmd == "list":
                return self.send_json(200, {LISTS[obj]: DATA[LISTS[obj]]})
            if obj == "Sync" and cmd == "push":
                accepted = 0
                for ev in params.get("events") or []:
                    if not isinstance(ev, dict) or not ev.get("eventId") or ev["eventId"] in EVENTS:
                        continue
                    EVENTS[ev["eventId"]] = dict(ev, deviceId=params.get("deviceId"))
                    apply_event(ev)
                    accepted += 1
                return self.send_json(200, {"accepted": accepted})
        self.send_json(400, {"error": "unsupported object/command: %s/%s" % (obj, cmd)})


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("WMS stub listening on http://127.0.0.1:%d" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
