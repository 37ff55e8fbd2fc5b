#!/usr/bin/env python3
"""Stand-in for the Dorrozo server, for runs and tests on a machine that can't reach it.

    python3 stubs/dorrozo-server.py --port 8765 --token T [--token T2 ...] [--advisories FILE]

It listens on 127.0.0.1, prints "listening on http://127.0.0.1:PORT/" and answers the requests the
program makes, from what it was sent: it keeps uploaded scans in memory, "finishes" each at once,
and builds results and reports from the uploaded components. It has no vulnerability database:
the advisories file lists the vulnerable versions, licences and the components each policy
denies, for example
    {"vulnerabilities": [{"id": "CVE-1", "library": "lodash", "versions": ["4.17.20"],
                          "severity": "high", "fixed_version": "4.17.21"}],
     "licenses": {"lodash": "MIT"},
     "policies": {"default": ["left-pad"], "strict": ["lodash"]}}
A request without one of the given tokens in its Authorization header is refused with 401.
"""
import argparse, email, email.policy, itertools, json, re, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

SECTIONS = ("library-versions", "issues", "licenseissues")
SEVERITIES = ("critical", "high", "median", "low", "none")


class State:
    def __init__(self, tokens, advisories):
        self.tokens = set(tokens)
        self.advisories = advisories
        self.ids = itertools.count(1)
        self.scans = {}        # scan id -> {"name", "repo_url", "components", "issues"}
        self.issues = {}       # issue id -> issue
        self.policies = {}     # (project name, repo url) -> policy name
        self.generated = set() # (scan id, section)
        self.logs = []         # (scan id, log type, text)

    def add_scan(self, name, repo_url, components):
        scan_id = next(self.ids)
        issues = []
        for vulnerability in self.advisories.get("vulnerabilities", []):
            for component in components:
                if component["name"] == vulnerability["library"] and component["version"] in vulnerability["versions"]:
                    issue = dict(vulnerability, id=next(self.ids), version=component["version"])
                    self.issues[issue["id"]] = issue
                    issues.append(issue)
        self.scans[scan_id] = {"name": name, "repo_url": repo_url, "components": components, "issues": issues}
        return scan_id

    def results(self, scan_id):
        scan = self.scans[scan_id]
        policy = self.policies.get((scan["name"], scan["repo_url"]), "default")
        denied = set(self.advisories.get("policies", {}).get(policy, []))
        deny = sum(1 for c in scan["components"] if c["name"] in denied)
        licenses = self.advisories.get("licenses", {})
        return {
            "lib_ver_count": len(scan["components"]),
            "issue_breakdown": {s: sum(1 for i in scan["issues"] if i["severity"] == s) for s in SEVERITIES},
            "vulnerabilities": [{"id": i["id"], "library": i["library"],
                                 "version": i["version"], "severity": i["severity"]} for i in scan["issues"]],
            "licenses": [{"library": c["name"], "license": licenses[c["name"]]} for c in scan["components"] if c["name"] in licenses],
            "components": scan["components"],
            "compliance_policy_breakdown": {"approve": len(scan["components"]) - deny, "flag": 0, "deny": deny},
            "policy_deny": deny > 0,
        }

    def report_rows(self, scan_id, section):
        scan = self.scans[scan_id]
        if section == "library-versions":
            return ["name", "group", "version"], [[c["name"], c["group"], c["version"]] for c in scan["components"]]
        if section == "issues":
            return (["id", "library", "version", "severity", "fixed_version"],
                    [[str(i["id"]), i["library"], i["version"], i["severity"], i.get("fixed_version", "")] for i in scan["issues"]])
        licenses = self.advisories.get("licenses", {})
        return ["library", "version", "license"], [[c["name"], c["version"], licenses.get(c["name"], "")] for c in scan["components"]]


def components_of(scan_json):
    """Every dependency below the uploaded projects, once per name, group and version."""
    found = {}
    def walk(nodes):
        for node in nodes:
            key = (node.get("artifact_id"), node.get("group_id"), node.get("version"))
            found.setdefault(key, {"name": key[0], "group": key[1], "version": key[2]})
            walk(node.get("dependencies", []))
    for project in scan_json.get("projects", []):
        walk(project.get("dependencies", []))
    return list(found.values())


def csv_text(header, rows):
    def cell(value):
        value = str(value)
        return '"' + value.replace('"', '""') + '"' if any(c in value for c in ',"\n') else value
    return "".join(",".join(cell(v) for v in row) + "\n" for row in [header] + rows).encode()


def pdf_bytes(title, header, rows):
    """A one-page PDF that lists the rows as text."""
    lines = [title, " | ".join(header)] + [" | ".join(row) for row in rows]
    text = "BT /F1 10 Tf 40 800 Td 14 TL " + " ".join(
        "(%s) '" % line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") for line in lines) + " ET"
    objects = ["<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
               "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
               "<< /Length %d >>\nstream\n%s\nendstream" % (len(text), text),
               "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    out, offsets = "%PDF-1.4\n", []
    for number, body in enumerate(objects, 1):
        offsets.append(len(out))
        out += "%d 0 obj\n%s\nendobj\n" % (number, body)
    xref = len(out)
    out += "xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1) + "".join("%010d 00000 n \n" % o for o in offsets)
    out += "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)
    return out.encode("latin-1", "replace")


class Handler(BaseHTTPRequestHandler):
    state = None

    def log_message(self, format, *args):
        sys.stderr.write("stand-in: %s %s\n" % (self.command, self.path))

    def send(self, status, body=b"", content_type="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def authorized(self):
        if self.headers.get("Authorization") in self.state.tokens:
            return True
        self.send(401, {"detail": "Authentication credentials were not provided."})
        return False

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path
        download = re.fullmatch(r"/downloads/(\d+)/([a-z-]+)\.(csv|pdf)", path)
        if download:
            scan_id, section, fmt = int(download[1]), download[2], download[3]
            if scan_id not in self.state.scans:
                return self.send(404, {"detail": "Not found."})
            header, rows = self.state.report_rows(scan_id, section)
            if fmt == "csv":
                return self.send(200, csv_text(header, rows), "text/csv")
            return self.send(200, pdf_bytes("scan %d %s" % (scan_id, section), header, rows), "application/pdf")
        if not self.authorized():
            return
        if path == "/ci-scan-results/":
            scan_id = int(query.get("scan_id", 0))
            if scan_id not in self.state.scans:
                return self.send(404, {"detail": "Not found."})
            return self.send(200, {"status": "finished", "results": self.state.results(scan_id)})
        if path == "/project/":
            matches = [i for i, s in self.state.scans.items()
                       if s["name"] == query.get("project_name") and s["repo_url"] == query.get("repo_url", "")]
            if not matches:
                return self.send(404, {"detail": "Not found."})
            last = {"id": max(matches), "status": "finished"}
            return self.send(200, {"project_name": query.get("project_name"), "last_scan": last, "latest_completed_scan": {"id": max(matches)}})
        export = re.fullmatch(r"/v1/scans/(\d+)/(%s)/export/" % "|".join(SECTIONS), path)
        if export:
            scan_id, section = int(export[1]), export[2]
            if (scan_id, section) not in self.state.generated:
                return self.send(400, {"detail": "report not generated"})
            fmt = query.get("report_format", "csv")
            host = "http://%s:%d" % self.server.server_address[:2]
            return self.send(200, {"download_link": "%s/downloads/%d/%s.%s" % (host, scan_id, section, fmt)})
        issues = re.fullmatch(r"/v1/scans/(\d+)/scanissues/", path)
        if issues and int(issues[1]) in self.state.scans:
            return self.send(200, {"results": [{"id": i["id"]} for i in self.state.scans[int(issues[1])]["issues"]]})
        issue = re.fullmatch(r"/v1/scanissues/(\d+)/", path)
        if issue and int(issue[1]) in self.state.issues:
            i = self.state.issues[int(issue[1])]
            fixed = i.get("fixed_version")
            return self.send(200, {"id": i["id"], "library_version": i["version"],
                                   "recommendation": {"fixed_library_version": fixed} if fixed else None,
                                   "fixed_library_version": {"version_number": fixed} if fixed else None})
        self.send(404, {"detail": "Not found."})

    def do_POST(self):
        path = urlparse(self.path).path
        if not self.authorized():
            return
        if path == "/ci-scan/":
            try:
                scan = json.loads(self.body())
            except ValueError:
                return self.send(400, {"detail": "JSON parse error"})
            scan_id = self.state.add_scan(scan.get("scan_name"), scan.get("repo_url") or "", components_of(scan))
            return self.send(200, {"scan_id": scan_id})
        if path == "/v1/scan-log/":
            message = email.message_from_bytes(b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + self.body(),
                                               policy=email.policy.HTTP)
            fields = {part.get_param("name", header="content-disposition"): part.get_content() for part in message.iter_parts()}
            log = fields.get("log_file")
            self.state.logs.append((fields.get("scan_id"), fields.get("log_type"), log.decode() if isinstance(log, bytes) else log))
            sys.stderr.write("stand-in: log of scan %s received, %d bytes\n" % (fields.get("scan_id"), len(log or "")))
            return self.send(200, {"detail": "log received"})
        if path == "/project/":
            project = json.loads(self.body())
            self.state.policies[(project["project_name"], project.get("repo_url") or "")] = project["policy_name"]
            return self.send(200, {"detail": "policy %s set for %s" % (project["policy_name"], project["project_name"])})
        generate = re.fullmatch(r"/v1/scans/(\d+)/(%s)/generate/" % "|".join(SECTIONS), path)
        if generate and int(generate[1]) in self.state.scans:
            self.state.generated.add((int(generate[1]), generate[2]))
            return self.send(201, {"detail": "report is generating"})
        self.send(404, {"detail": "Not found."})


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the Dorrozo server")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--token", action="append", default=[])
    parser.add_argument("--advisories")
    args = parser.parse_args()
    advisories = {}
    if args.advisories:
        with open(args.advisories) as f:
            advisories = json.load(f)
    Handler.state = State(args.token, advisories)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on http://127.0.0.1:%d/" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
