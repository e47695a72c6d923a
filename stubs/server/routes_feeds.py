"""Feed, weather and queue servers' stand-in (routes for stubs/server/server.py).

GET feeds/{name}                          The feed file DIR/feeds/{name} (RSS 2.0 or Atom XML, as written), with
                                          Last-Modified and 304 on If-Modified-Since. Images a feed names can sit
                                          beside it: GET feeds/{image} answers them the same way.
GET PlayerBackend/weather/forecast?location=L&days=N&key=K
                                          {"location", "days":[...]} from DIR/weather/{L}.json (the location's days,
                                          today first, each {"date","code","condition","temp_c","humidity",
                                          "visibility_km"}), cut to max(N, 1) days; "date" is filled in from today when
                                          absent. 404 for an unknown location.
GET PlayerBackend/weather/icons/{code}.png  DIR/weather/icons/{code}.png.
GET momento/queueStatus/queuekey/{key}    {"current_max_in_serving": N}, N being the number written in
                                          DIR/queues/{key}.txt (404 when the file is absent).
"""
import __main__
import datetime
import os

TYPES = {"xml": "application/xml", "rss": "application/rss+xml", "atom": "application/atom+xml",
         "png": "image/png", "jpg": "image/jpeg", "jpeg": "image/jpeg", "gif": "image/gif"}


def send_file(handler, folder, name):
    p = __main__.path_of(folder, name)
    if p is None:
        return handler.error(404, "%s/%s not found" % (folder, name))
    if handler.not_modified(os.path.getmtime(p)):
        return
    with open(p, "rb") as f:
        handler.send_body(200, f.read(), TYPES.get(name.rsplit(".", 1)[-1].lower(), "application/octet-stream"),
                          mtime=os.path.getmtime(p))


def forecast(handler):
    q = handler.params()
    location = q.get("location", "")
    p = __main__.path_of("weather", location + ".json")
    if p is None:
        return handler.error(404, "no weather for location '%s'" % location)
    data = __main__.read_json(p)
    days = data.get("days") or []
    count = max(int(q.get("days") or 0), 1)
    today = datetime.date.today()
    answer = []
    for i, day in enumerate(days[:count]):
        day = dict(day)
        day.setdefault("date", (today + datetime.timedelta(days=i)).isoformat())
        answer.append(day)
    handler.send_body(200, {"location": data.get("location") or location, "days": answer})


def handle(handler, parts):
    if len(parts) == 2 and parts[0] == "feeds":
        send_file(handler, "feeds", parts[1])
        return True
    if parts[:2] == ["PlayerBackend", "weather"]:
        if parts[2:] == ["forecast"]:
            forecast(handler)
        elif len(parts) == 4 and parts[2] == "icons":
            send_file(handler, os.path.join("weather", "icons"), parts[3])
        else:
            handler.error(404, "no such route " + handler.path)
        return True
    if len(parts) == 4 and parts[:3] == ["momento", "queueStatus", "queuekey"]:
        p = __main__.path_of("queues", parts[3] + ".txt")
        if p is None:
            handler.error(404, "queue %s not found" % parts[3])
        else:
            with open(p, encoding="utf-8") as f:
                handler.send_body(200, {"current_max_in_serving": int(f.read().strip() or 0)})
        return True
    return False
