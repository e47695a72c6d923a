"""Ad server stand-in (routes for stubs/server/server.py), speaking the ad API of the player's "vistar" provider.

DIR/ads/{network}/ holds the network's ads: image (png, jpg) and video (mp4) files. An optional api_key.txt
holds the key the requests must carry. Images play 8 s; a video plays for the length in its mp4 header.

POST ads/{network}/ad      (fetch) JSON request {network_id, api_key, device_id, venue_id, display_time,
                           display_area:[{id, width, height, supported_media}]}. Answers
                           {"advertisement":[{id, creative_id, asset_id, asset_url, mime_type, width, height,
                           length_in_milliseconds, proof_of_play_url, expiration_url, display_area_id, display_time,
                           lease_expiry}]}: one ad, the next one in turn among those of a supported type.
                           Each request is appended to DIR/ads/{network}/fetches.log; its line count picks the ad.
POST ads/{network}/assets  (prefetch) the same request; {"asset":[{asset_id, creative_id, asset_url, mime_type,
                           width, height, length_in_milliseconds}]} for every ad.
GET  ads/{network}/asset/{file}       the ad's bytes.
GET  ads/{network}/pop/{ad id}        proof of play: appends "<time> played <ad id>" to
                                      DIR/ads/{network}/impressions.log, answers {"result":"OK"}.
GET  ads/{network}/expire/{ad id}     the same with "expired".
Wrong api_key: 401 {"error":...}; unknown network: 404.
"""
import __main__
import json
import os
import struct
import time

TYPES = {"png": "image/png", "jpg": "image/jpeg", "jpeg": "image/jpeg", "mp4": "video/mp4"}
IMAGE_MS = 8000


def png_size(data):
    if data[:8] == b"\x89PNG\r\n\x1a\n":
        return struct.unpack("!II", data[16:24])
    return 0, 0


def mp4_length_ms(data):
    """Duration from the movie header (moov/mvhd) box, 0 when there is none."""
    i = data.find(b"mvhd")
    if i < 4:
        return 0
    version = data[i + 4]
    if version == 1:
        scale, duration = struct.unpack("!IQ", data[i + 24:i + 36])
    else:
        scale, duration = struct.unpack("!II", data[i + 16:i + 24])
    return int(duration * 1000 / scale) if scale else 0


def ads(folder):
    result = []
    for name in sorted(os.listdir(folder)):
        ext = name.rsplit(".", 1)[-1].lower()
        if ext in TYPES and os.path.isfile(os.path.join(folder, name)):
            with open(os.path.join(folder, name), "rb") as f:
                data = f.read()
            width, height = png_size(data)
            length = mp4_length_ms(data) if ext == "mp4" else IMAGE_MS
            result.append({"name": name, "stem": name.rsplit(".", 1)[0], "mime_type": TYPES[ext],
                           "width": width, "height": height, "length_in_milliseconds": length})
    return result


def base(handler, network):
    return "http://127.0.0.1:%d/ads/%s/" % (handler.server.server_address[1], network)


def handle(handler, parts):
    if len(parts) < 3 or parts[0] != "ads":
        return False
    network = parts[1]
    folder = os.path.join(__main__.ROOT, "ads", network)
    if network.startswith(".") or not os.path.isdir(folder):
        handler.error(404, "no ad network " + network)
        return True
    route = parts[2]
    if route in ("ad", "assets") and handler.command == "POST":
        body = handler.rfile.read(int(handler.headers.get("Content-Length") or 0)).decode("utf-8")
        request = json.loads(body or "{}")
        key_file = os.path.join(folder, "api_key.txt")
        if os.path.isfile(key_file) and open(key_file).read().strip() != request.get("api_key"):
            handler.send_body(401, {"error": "wrong api_key"})
            return True
        area = (request.get("display_area") or [{}])[0]
        supported = area.get("supported_media") or list(TYPES.values())
        candidates = [a for a in ads(folder) if a["mime_type"] in supported]
        url = base(handler, network)
        if route == "assets":
            handler.send_body(200, {"asset": [{"asset_id": a["stem"], "creative_id": a["stem"], "asset_url": url + "asset/" + a["name"],
                                               "mime_type": a["mime_type"], "width": a["width"], "height": a["height"],
                                               "length_in_milliseconds": a["length_in_milliseconds"]} for a in candidates]})
            return True
        log = os.path.join(folder, "fetches.log")
        count = sum(1 for _ in open(log)) if os.path.isfile(log) else 0
        with open(log, "a") as f:
            f.write(json.dumps(request) + "\n")
        answer = []
        if candidates:
            a = candidates[count % len(candidates)]
            ad_id = "%d-%s" % (count + 1, a["stem"])
            now = int(time.time())
            answer.append({"id": ad_id, "creative_id": a["stem"], "asset_id": a["stem"], "asset_url": url + "asset/" + a["name"],
                           "mime_type": a["mime_type"], "width": a["width"], "height": a["height"],
                           "length_in_milliseconds": a["length_in_milliseconds"],
                           "proof_of_play_url": url + "pop/" + ad_id, "expiration_url": url + "expire/" + ad_id,
                           "display_area_id": area.get("id"), "display_time": request.get("display_time", now),
                           "lease_expiry": now + 3600})
        handler.send_body(200, {"advertisement": answer})
        return True
    if route == "asset" and len(parts) == 4:
        p = __main__.path_of(os.path.join("ads", network), parts[3])
        if p is None:
            handler.error(404, "no asset " + parts[3])
        else:
            with open(p, "rb") as f:
                handler.send_body(200, f.read(), TYPES.get(parts[3].rsplit(".", 1)[-1].lower(), "application/octet-stream"),
                                  mtime=os.path.getmtime(p))
        return True
    if route in ("pop", "expire") and len(parts) == 4:
        with open(os.path.join(folder, "impressions.log"), "a") as f:
            f.write("%d %s %s\n" % (int(time.time()), "played" if route == "pop" else "expired", parts[3]))
        handler.send_body(200, {"result": "OK"})
        return True
    handler.error(404, "no such route " + handler.path)
    return True
