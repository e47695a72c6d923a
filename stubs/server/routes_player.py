"""Another player's local web server stand-in (routes for stubs/server/server.py): the receiving end of a touch
widget's "send event" action.

POST event      The JSON body the sending player posts ({"eventName": ..., "eventData": [{name: value}, ...]}) is stored
                as DIR/events/received/{n}.json (n = 1, 2, ... in arrival order) and answered with
                {"result": "OK", "stored": "{n}.json"}. A body that is not JSON gets 400.
GET  event      {"result": "OK", "events": [...every stored event, oldest first]}.
"""
import __main__
import json
import os


def stored(folder):
    names = [n for n in os.listdir(folder) if n.endswith(".json")] if os.path.isdir(folder) else []
    return sorted(names, key=lambda n: int(n[:-5]) if n[:-5].isdigit() else 0)


def handle(handler, parts):
    if parts != ["event"]:
        return False
    folder = os.path.join(__main__.ROOT, "events", "received")
    if handler.command == "POST":
        body = handler.rfile.read(int(handler.headers.get("Content-Length") or 0))
        try:
            event = json.loads(body.decode("utf-8"))
        except ValueError:
            handler.error(400, "the body is not JSON")
            return True
        os.makedirs(folder, exist_ok=True)
        names = stored(folder)
        name = "%d.json" % ((int(names[-1][:-5]) if names else 0) + 1)
        with open(os.path.join(folder, name), "w", encoding="utf-8") as f:
            json.dump(event, f)
        handler.send_body(200, json.dumps({"result": "OK", "stored": name}).encode("utf-8"))
        return True
    events = []
    for name in stored(folder):
        with open(os.path.join(folder, name), encoding="utf-8") as f:
            events.append(json.load(f))
    handler.send_body(200, json.dumps({"result": "OK", "events": events}).encode("utf-8"))
    return True
