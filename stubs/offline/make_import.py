"""Input for embed mode (offline play): writes an import folder as a user would fill it.

python3 stubs/offline/make_import.py DIR

DIR/01-screen.nvscr  a screen export (zip): creatives/OC1/creative.xml (a composite text creative),
                     media/exported.png, screens/s.json (playlists PB then PA, sorted by orderKey to PA, PB)
                     and playlists/p.json (PA: OC1.cnt, PB: exported.png)
DIR/fonts.zip        fonts/Demo.ttf
DIR/02-photo.png     a plain image
DIR/03-clip.mp4      a plain video: an MP4 header (ftyp, moov/mvhd) saying 3 s, no frames
DIR/04-notes.txt     a file the player can't play (skipped)
"""
import json
import os
import shutil
import struct
import sys
import zipfile

PNG = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "server", "example", "media", "gradient.png")


def main(imp):
    shutil.rmtree(imp, ignore_errors=True)
    os.makedirs(imp)
    png = open(PNG, "rb").read()
    content = json.dumps({"objectType": "::CreativeRootPlayerVO", "left": 0, "top": 0, "width": 1920, "height": 1080,
                          "backgroundFill": {"objectType": "SolidColor", "color": 16776960, "alpha": 1},
                          "children": [{"objectType": "::TextPlayerVO", "widgetId": 2, "left": 160, "top": 100,
                                        "width": 1600, "height": 160, "text": "Offline creative from the screen export",
                                        "textFormat": {"fontFamily": "Arial", "fontSize": 72, "textColor": 255}}]})
    xml = ("<creative><key>OC1.cnt</key><name>offline text</name><duration>4</duration><data>"
           "<modifiedDate>2024-01-31T12:00:00Z</modifiedDate><content><![CDATA[%s]]></content></data></creative>" % content)
    item = lambda key: {"creativeKey": key, "fileKey": key, "orderKey": 1, "duration": 4}
    with zipfile.ZipFile(os.path.join(imp, "01-screen.nvscr"), "w") as z:
        z.writestr("creatives/OC1/creative.xml", xml)
        z.writestr("media/exported.png", png)
        z.writestr("screens/s.json", json.dumps({"screens": [{"playlists": [
            {"orderKey": 2, "playlistKey": "PB"}, {"orderKey": 1, "playlistKey": "PA"}]}]}))
        z.writestr("playlists/p.json", json.dumps({"playlists": [
            {"playlist": {"key": "PA"}, "items": [item("OC1.cnt")]},
            {"playlist": {"key": "PB"}, "items": [item("exported.png")]}]}))
    with zipfile.ZipFile(os.path.join(imp, "fonts.zip"), "w") as z:
        z.writestr("fonts/Demo.ttf", b"\0\1\0\0" + b"\0" * 60)
    open(os.path.join(imp, "02-photo.png"), "wb").write(png)
    mvhd = struct.pack(">I4sB3xIIII", 108, b"mvhd", 0, 0, 0, 1000, 3000) + b"\0" * 80
    moov = struct.pack(">I4s", 8 + len(mvhd), b"moov") + mvhd
    ftyp = struct.pack(">I4s4sI4s4s", 24, b"ftyp", b"isom", 512, b"isom", b"mp41")
    open(os.path.join(imp, "03-clip.mp4"), "wb").write(ftyp + moov)
    open(os.path.join(imp, "04-notes.txt"), "w").write("not playable\n")


if __name__ == "__main__":
    main(sys.argv[1])
