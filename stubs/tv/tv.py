"""Samsung TV stand-in (MDC over TCP), for this machine only; Python 3 stdlib.

TvSettingsSupervisor (SamsungTvService) opens a new connection to <controlTvIp>:1515 for each command
and writes one frame: AA <cmd> <id> <len> <data...> <checksum>, the checksum being the low byte of the
sum of every byte after AA. This stand-in reads each frame, keeps the TV's state (power, input source,
volume), prints it, and answers in one write as a TV does:
  ACK AA FF <id> <len> 41 <cmd> <value...> <checksum>   (for a frame whose checksum is right)
  NAK AA FF <id> 03 4E <cmd> <error> <checksum>         (a bad checksum: error 01; an unknown command: 02)
The player reads the answer only with debug logging on (setting debug=true) and logs it in hex.
Commands: 11 power (data 01 on, 00 off), 14 input source (21 = HDMI1), 12 volume (0..100).
With --state FILE the state is also written there as JSON after each command.

    python3 stubs/tv/tv.py [--port 1515] [--state FILE]
and in the player's settings: controlTv=true, controlTvVendor=Samsung, controlTvIp=127.0.0.1,
controlTvEnsureHdmi1=true, controlTvVolumeLevel=25, controlTvCheckFrequency=60
"""
import argparse
import json
import socketserver

NAMES = {0x11: "power", 0x14: "input", 0x12: "volume"}
STATE = {"power": 0, "input": 0, "volume": 0, "commands": 0}
STATE_FILE = None


def frame(tv_id, data):
    body = bytes([0xFF, tv_id, len(data)]) + bytes(data)
    return bytes([0xAA]) + body + bytes([sum(body) & 0xFF])


class Handler(socketserver.BaseRequestHandler):
    def read(self, n):
        buf = b""
        while len(buf) < n:
            chunk = self.request.recv(n - len(buf))
            if not chunk:
                return None
            buf += chunk
        return buf

    def handle(self):
        while True:
            head = self.read(4)
            if head is None:
                return
            if head[0] != 0xAA:
                print("tv: not a frame start: %s" % head.hex(" "), flush=True)
                return
            cmd, tv_id, n = head[1], head[2], head[3]
            rest = self.read(n + 1)
            if rest is None:
                return
            data, checksum = rest[:n], rest[n]
            print("tv: received %s" % (head + rest).hex(" "), flush=True)
            if (sum(head[1:]) + sum(data)) & 0xFF != checksum:
                answer = frame(tv_id, [0x4E, cmd, 0x01])
            elif cmd not in NAMES or n != 1:
                answer = frame(tv_id, [0x4E, cmd, 0x02])
            else:
                STATE[NAMES[cmd]] = data[0]
                STATE["commands"] += 1
                answer = frame(tv_id, [0x41, cmd, data[0]])
                print("tv: %s = %d, state %s" % (NAMES[cmd], data[0], json.dumps(STATE)), flush=True)
                if STATE_FILE:
                    with open(STATE_FILE, "w") as f:
                        json.dump(STATE, f)
            try:
                self.request.sendall(answer)
            except OSError:
                return      # the player closed the connection without reading the answer
            print("tv: answered %s" % answer.hex(" "), flush=True)


def main():
    global STATE_FILE
    ap = argparse.ArgumentParser(description="Samsung TV (MDC) stand-in on TCP.")
    ap.add_argument("--port", type=int, default=1515, help="TCP port (the player always uses 1515)")
    ap.add_argument("--state", help="JSON file the TV state is written to after each command")
    a = ap.parse_args()
    STATE_FILE = a.state
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    server = socketserver.ThreadingTCPServer(("", a.port), Handler)
    print("tv stand-in on TCP port %d" % a.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
