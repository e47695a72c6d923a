"""Remote-events and Pricer in-store server stand-ins (routes for stubs/server/server.py).

GET  PlayerBackend/remoteEvents/get/<code>
     The remote event of a scanned code (RemoteEventsProvider), from remoteevents/<code>.json
     {"event": "...", "event_data": {"name": "value", ...}[, "company_key": "..."]}:
     {"success": true, "data": {"company_key", "barcode": <code>, "event", "event_data"}, "version": "1"}.
     An unknown code: {"success": false, "error": "unknown code <code>"}.
POST InstoreService/services/PublicService   (SOAP 1.1, operation getBarcodeLinks with <barcode>)
     The items linked to a barcode (PricerProvider), from pricer/items.json
     {"items": [{"itemId": "1001", "barcodes": ["4006381333931"], "properties": {"ItemName": "Apple", "Price": "249"}}]}:
     a getBarcodeLinksResponse with one <return> holding <barcode> and an <itemOrder> per linked item
     (<itemId>, and <itemProperties><id><name>N</name></id><value>V</value></itemProperties> per property).
     A request that is not that operation gets a SOAP fault (HTTP 500).
"""
import __main__
import json
import os
import xml.etree.ElementTree as ET
from xml.sax.saxutils import escape

ENV = "http://schemas.xmlsoap.org/soap/envelope/"


def read_json(*names):
    p = os.path.join(__main__.ROOT, *names)
    if not os.path.isfile(p):
        return None
    with open(p, encoding="utf-8") as f:
        return json.load(f)


def remote_event(handler, code):
    ev = read_json("remoteevents", os.path.basename(code) + ".json")
    if ev is None:
        return handler.send_body(200, {"success": False, "error": "unknown code " + code})
    handler.send_body(200, {"success": True, "version": "1", "data": {
        "company_key": ev.get("company_key", ""), "barcode": code,
        "event": ev.get("event", ""), "event_data": ev.get("event_data", {})}})


def soap(handler, code, inner):
    body = ('<?xml version="1.0" encoding="UTF-8"?><soapenv:Envelope xmlns:soapenv="%s"><soapenv:Body>%s'
            '</soapenv:Body></soapenv:Envelope>' % (ENV, inner))
    handler.send_body(code, body, "text/xml; charset=utf-8")


def fault(handler, message):
    soap(handler, 500, "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>%s</faultstring>"
                       "</soapenv:Fault>" % escape(message))


def barcode_links(handler):
    n = int(handler.headers.get("Content-Length") or 0)
    try:
        op = next(iter(ET.fromstring(handler.rfile.read(n)).find("{%s}Body" % ENV)))
    except (ET.ParseError, TypeError, StopIteration) as e:
        return fault(handler, "not a SOAP request: %s" % e)
    ns, _, name = op.tag[1:].partition("}") if op.tag.startswith("{") else ("", "", op.tag)
    barcode = op.findtext("barcode")
    if name != "getBarcodeLinks" or not barcode:
        return fault(handler, "unknown operation %s or no barcode" % name)
    items = [i for i in (read_json("pricer", "items.json") or {}).get("items", []) if barcode in i.get("barcodes", [])]
    out = ["<return><barcode>%s</barcode>" % escape(barcode)]
    for item in items:
        out.append("<itemOrder><itemId>%s</itemId>" % escape(str(item["itemId"])))
        for k, v in item.get("properties", {}).items():
            out.append("<itemProperties><id><name>%s</name></id><value>%s</value></itemProperties>"
                       % (escape(k), escape(str(v))))
        out.append("</itemOrder>")
    out.append("</return>")
    soap(handler, 200, '<ns:getBarcodeLinksResponse xmlns:ns="%s">%s</ns:getBarcodeLinksResponse>'
         % (escape(ns, {'"': "&quot;"}), "".join(out)))


def handle(handler, parts):
    if parts[:3] == ["PlayerBackend", "remoteEvents", "get"] and len(parts) == 4:
        remote_event(handler, parts[3])
        return True
    if parts == ["InstoreService", "services", "PublicService"] and handler.command == "POST":
        barcode_links(handler)
        return True
    return False
