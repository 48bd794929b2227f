#!/usr/bin/env python3
"""Stand-in for the back office, the server that commands the stations.

Serves on 127.0.0.1 what the station calls (Service.buildUrl: <base_url>/api/<path>?token=<key>&is_json=1...)
from the data file beside it, which is read again on each request: every item carries the version at
which it last changed and every deletion its own, so an edit of the file shows as an incremental
update. The station's websocket (/device/websocket?...) is accepted, and each line typed on standard
input is sent to the connected stations as ["", "", "", <type>, <payload>]: the first word is the
type, the rest the payload, e.g.
    exec_code SELECT code, value FROM settings
    update_settings [{"code": "close_items", "value": "true"}]
    load_updates
Usage: python3 stubs/backoffice/backoffice.py --port 8000 --key <api key> [--data <file>]
"""
import argparse, base64, hashlib, json, os, socket, struct, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ENTITIES = {"device": "devices", "location": "locations", "employee": "employees", "category": "categories"}
WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
stations, stations_lock = [], threading.Lock()


def load_data():
    with open(args.data) as f:
        return json.load(f)


def max_version(data):
    versions = [i["version"] for e in ENTITIES.values() for i in data.get(e, [])]
    versions += [d["version"] for d in data.get("deleted", [])]
    return max(versions, default=0)


def check_updates(data, since):
    if since == "0":
        return {"result": "full", "maxId": max_version(data)}
    since = int(since)
    update = {e: [i["id"] for i in data.get(e, []) if i["version"] > since] for e in ENTITIES.values()}
    delete = {e: [d["id"] for d in data.get("deleted", []) if d["entity"] == e and d["version"] > since] for e in ENTITIES.values()}
    update = {e: ids for e, ids in update.items() if ids}
    delete = {e: ids for e, ids in delete.items() if ids}
    if not update and not delete:
        return {"result": "no_updates"}
    return {"result": "incremental", "info": {"update": update, "delete": delete, "maxId": max_version(data)}}


def ws_frame(opcode, payload):
    head = bytes([0x80 | opcode])
    n = len(payload)
    if n < 126:
        head += bytes([n])
    elif n < 65536:
        head += bytes([126]) + struct.pack(">H", n)
    else:
        head += bytes([127]) + struct.pack(">Q", n)
    return head + payload


def ws_read(sock):
    def exact(n):
        buf = b""
        while len(buf) < n:
            chunk = sock.recv(n - len(buf))
            if not chunk:
                raise ConnectionError("closed")
            buf += chunk
        return buf
    b1, b2 = exact(2)
    n = b2 & 0x7F
    if n == 126:
        n = struct.unpack(">H", exact(2))[0]
    elif n == 127:
        n = struct.unpack(">Q", exact(8))[0]
    mask = exact(4) if b2 & 0x80 else b"\0\0\0\0"
    data = bytes(c ^ mask[i % 4] for i, c in enumerate(exact(n)))
    return b1 & 0x0F, data


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, obj, status=200):
        body = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def api(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if query.get("token") != args.key:
            return self.reply({"result": "error", "message": "invalid token"}, 401)
        path = url.path[len("/api/"):]
        data = load_data()
        if path == "batch/check_updates":
            return self.reply(check_updates(data, query.get("version", "0")))
        if path == "batch/load":
            ids = {int(i) for i in query.get("ids", "").split(",") if i}
            items = [i for i in data.get(query.get("entity", ""), []) if i["id"] in ids]
            return self.reply({"result": "success", "data": items})
        if path in ENTITIES:
            limit, page = int(query.get("limit", 5000)), int(query.get("page", 0))
            return self.reply({"items": data.get(ENTITIES[path], [])[page * limit:(page + 1) * limit]})
        if path == "setting":
            return self.reply({"items": [{"code": c, "value": v} for c, v in data.get("settings", {}).items()]})
        return self.reply({"result": "error", "message": "unknown " + path}, 404)

    def do_GET(self):
        if self.path.startswith("/device/websocket"):
            return self.websocket()
        if self.path.startswith("/api/"):
            return self.api()
        self.reply({"result": "error", "message": "not found"}, 404)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8", "replace")
        print("POST %s\n%s" % (urlparse(self.path).path, body), flush=True)
        if parse_qs(urlparse(self.path).query).get("token", [""])[0] != args.key:
            return self.reply({"result": "error", "message": "invalid token"}, 401)
        self.reply({"result": "success"})

    def websocket(self):
        key = self.headers.get("Sec-WebSocket-Key", "")
        accept = base64.b64encode(hashlib.sha1((key + WS_GUID).encode()).digest()).decode()
        self.send_response(101)
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept)
        self.end_headers()
        self.wfile.flush()
        query = parse_qs(urlparse(self.path).query)
        print("station connected: %s (%s)" % (query.get("device_id", ["?"])[0], query.get("int_addr", ["?"])[0]), flush=True)
        sock = self.connection
        with stations_lock:
            stations.append(sock)
        try:
            while True:
                opcode, data = ws_read(sock)
                if opcode == 0x9:
                    sock.sendall(ws_frame(0xA, data))
                elif opcode == 0x8:
                    sock.sendall(ws_frame(0x8, data[:2]))
                    break
                elif opcode == 0x1:
                    print("station says: " + data.decode("utf-8", "replace"), flush=True)
        except (ConnectionError, OSError):
            pass
        finally:
            with stations_lock:
                stations.remove(sock)
            self.close_connection = True
            print("station disconnected", flush=True)


def commands():
    for line in sys.stdin:
        line = line.strip()
        if not line:
            continue
        kind, _, payload = line.partition(" ")
        frame = ws_frame(0x1, json.dumps(["", "", "", kind, payload]).encode())
        with stations_lock:
            for sock in stations:
                sock.sendall(frame)
            print("sent %s to %d station(s)" % (kind, len(stations)), flush=True)


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Back-office stand-in for the kitchen display station")
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    threading.Thread(target=commands, daemon=True).start()
    print("back office on http://127.0.0.1:%d, key %s" % (args.port, args.key), flush=True)
    server.serve_forever()
