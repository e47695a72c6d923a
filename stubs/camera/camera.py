"""External audience camera stand-in (Seemetrix or TruMedia), for this machine only; Python 3 stdlib.

The player polls the camera with an HTTP GET every 500 ms (HTTPAudienceProvider):
  Seemetrix:  GET http://<externalCameraIP>/                          -> DIR/index.xml
  TruMedia:   GET http://<externalCameraIP>/promStatus.cgi?camIndex=0 -> DIR/promStatus.cgi.xml
Each request answers 200 text/xml with the file named by the URL path (+ ".xml", "index" for "/"),
read afresh, so editing the file changes the audience the camera reports. A missing file gives 404.

    python3 stubs/camera/camera.py --root DIR --port 8181
and in the player's settings: useExternalCamera=true, cameraVendor=Seemetrix|TruMedia,
externalCameraIP=127.0.0.1:8181
"""
import argparse
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

ROOT = "."


class Handler(BaseHTTPRequestHandler):
    server_version = "CameraStandIn/1"

    def do_GET(self):
        name = unquote(urlsplit(self.path).path).strip("/") or "index"
        path = os.path.normpath(os.path.join(ROOT, name + ".xml"))
        if not path.startswith(ROOT + os.sep) or not os.path.isfile(path):
            body, code, ctype = ("no status file " + name + ".xml").encode(), 404, "text/plain"
        else:
            with open(path, "rb") as f:
                body, code, ctype = f.read(), 200, "text/xml; charset=utf-8"
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        pass


def main():
    global ROOT
    ap = argparse.ArgumentParser(description="Audience camera stand-in: XML status files over HTTP.")
    ap.add_argument("--root", required=True, help="folder with index.xml (Seemetrix) and/or promStatus.cgi.xml (TruMedia)")
    ap.add_argument("--port", type=int, default=8081)
    a = ap.parse_args()
    ROOT = os.path.abspath(a.root)
    print("camera stand-in serving %s on port %d" % (ROOT, a.port), flush=True)
    ThreadingHTTPServer(("", a.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
