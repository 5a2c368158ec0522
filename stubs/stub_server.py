"""Stand-in server, no part of the program: plays on one port (9000 unless given) the four outside
services the back end reaches. WeChat's API: token, media upload and download, customer-service and
template messages, kept and printed. Plain stand-ins: OpenAI (chat echoes the last user message,
images are a blank PNG served here), Tencent Cloud OCR, ASR and TTS (they read their input as
UTF-8 text), and the music site's search over a few songs. It prints a line for each call."""
import base64, email, email.policy, json, sys, time, urllib.parse, urllib.request, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 9000
TOKEN = uuid.uuid4().hex
MEDIA, MESSAGES = {}, []
BLANK_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGP4DwABAQEAsTj2FAAAAABJRU5ErkJggg=="
SONGS = [{"id": 1001, "name": "晴天", "artists": [{"name": "周杰伦"}]},
         {"id": 1002, "name": "后来", "artists": [{"name": "刘若英"}]},
         {"id": 1003, "name": "Yesterday", "artists": [{"name": "The Beatles"}]}]


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_GET(self):
        self.route(b"")

    def do_POST(self):
        self.route(self.rfile.read(int(self.headers.get("Content-Length", 0))))

    def send(self, body, ctype="application/json; charset=utf-8", headers=()):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(200)
        for name, value in [("Content-Type", ctype), ("Content-Length", str(len(data)))] + list(headers):
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)
        print(self.command, self.path, self.headers.get("X-TC-Action", ""), "->", data[:300].decode() if isinstance(body, dict) else f"{len(data)} bytes of {ctype}", flush=True)

    def route(self, body):
        url = urllib.parse.urlparse(self.path)
        path, query = url.path, dict(urllib.parse.parse_qsl(url.query))
        if self.headers.get("X-TC-Action"):
            return self.send({"Response": dict(tencent(self.headers["X-TC-Action"], json.loads(body)), RequestId=uuid.uuid4().hex)})
        if path == "/v1/chat/completions":
            text = [m["content"] for m in json.loads(body)["messages"] if m["role"] == "user"][-1]
            return self.send({"choices": [{"index": 0, "message": {"role": "assistant", "content": "你说的是：" + text}}]})
        if path == "/v1/images/generations":
            return self.send({"created": int(time.time()), "data": [{"url": f"http://localhost:{PORT}/files/blank.png"}]})
        if path == "/files/blank.png":
            return self.send(base64.b64decode(BLANK_PNG), "image/png")
        if path == "/api/search/get/web":
            word = query.get("s", "").lower()
            songs = [s for s in SONGS if word in s["name"].lower() or any(word in a["name"].lower() for a in s["artists"])]
            return self.send({"result": {"songs": songs, "songCount": len(songs)}, "code": 200})
        if path == "/cgi-bin/token":
            return self.send({"access_token": TOKEN, "expires_in": 7200})
        if query.get("access_token") != TOKEN:
            return self.send({"errcode": 40001, "errmsg": "invalid credential"})
        if path == "/cgi-bin/media/upload":
            return self.send(self.upload(query["type"], body))
        if path == "/cgi-bin/media/get":
            if query.get("media_id") not in MEDIA:
                return self.send({"errcode": 40007, "errmsg": "invalid media_id"})
            name, data = MEDIA[query["media_id"]]
            return self.send(data, "application/octet-stream", [("Content-disposition", f'attachment; filename="{name}"')])
        if path in ("/cgi-bin/message/custom/send", "/cgi-bin/message/template/send"):
            MESSAGES.append(json.loads(body))
            print("message:", body.decode(), flush=True)
            return self.send({"errcode": 0, "errmsg": "ok", "msgid": len(MESSAGES)})
        self.send_error(404)

    def upload(self, kind, body):
        form = email.message_from_bytes(b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + body, policy=email.policy.HTTP)
        part = next(p for p in form.iter_parts() if p.get_param("name", header="content-disposition") == "media")
        media_id = uuid.uuid4().hex
        MEDIA[media_id] = (part.get_filename() or media_id, part.get_payload(decode=True))
        return {"type": kind, "thumb_media_id" if kind == "thumb" else "media_id": media_id, "created_at": int(time.time())}


def tencent(action, request):
    if action == "GeneralAccurateOCR":
        text = urllib.request.urlopen(request["ImageUrl"]).read().decode("utf-8", "replace")
        return {"TextDetections": [{"DetectedText": line} for line in text.splitlines() if line.strip()]}
    if action == "SentenceRecognition":
        return {"Result": base64.b64decode(request["Data"]).decode("utf-8", "replace")}
    if action == "TextToVoice":
        return {"Audio": base64.b64encode(request["Text"].encode()).decode(), "SessionId": request.get("SessionId")}
    return {"Error": {"Code": "InvalidAction", "Message": action}}


if __name__ == "__main__":
    print(f"stand-in server on port {PORT}", flush=True)
    ThreadingHTTPServer(("localhost", PORT), Handler).serve_forever()
