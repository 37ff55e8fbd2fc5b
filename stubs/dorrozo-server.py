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
A request without one of the given tokens, or the token of an account that logged in, in its
Authorization header is refused with 401. Accounts are made with POST v1/users/ and log in with
POST v1/login/; the given tokens act for the organization, user 0.
"""
import argparse, email, email.policy, io, itertools, json, re, secrets, sys, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

SECTIONS = ("library-versions", "issues", "licenseissues")
SEVERITIES = ("critical", "high", "median", "low", "none")
CREATED = "2024-01-01T00:00:00Z"


class State:
    def __init__(self, tokens, advisories):
        self.tokens = set(tokens)
        self.advisories = advisories
        self.ids = itertools.count(1)          # scans and their issues
        self.project_ids = itertools.count(1)
        self.other_ids = itertools.count(1)    # users and uploaded files
        self.scans = {}        # scan id -> {"name", "repo_url", "components", "issues", "project", "owner", "scan_type"}
        self.projects = {}     # project id -> {"id", "name", "owner", "files"}
        self.users = {}        # email -> {"id", "username", "email", "password"}
        self.user_tokens = {}  # token -> user id
        self.issues = {}       # issue id -> issue
        self.policies = {}     # (project name, repo url) -> policy name
        self.generated = set() # (scan id, section)
        self.logs = []         # (scan id, log type, text)

    def project(self, name, owner):
        for project in self.projects.values():
            if project["name"] == name:
                return project
        project = {"id": next(self.project_ids), "name": name, "owner": owner, "files": []}
        self.projects[project["id"]] = project
        return project

    def add_scan(self, name, repo_url, components, owner=0, scan_type="bom"):
        project = self.project(name, owner)
        scan_id = next(self.ids)
        issues = []
        for vulnerability in self.advisories.get("vulnerabilities", []):
            for component in components:
                if component["name"] == vulnerability["library"] and component["version"] in vulnerability["versions"]:
                    issue = dict(vulnerability, id=next(self.ids), version=component["version"])
                    self.issues[issue["id"]] = issue
                    issues.append(issue)
        self.scans[scan_id] = {"name": name, "repo_url": repo_url, "components": components, "issues": issues,
                               "project": project["id"], "owner": owner, "scan_type": scan_type}
        return scan_id

    def scan_info(self, scan_id):
        """A scan as the project scans endpoint tells it, for the CLI's summary and webhook."""
        scan, results = self.scans[scan_id], self.results(scan_id)
        policy = self.policies.get((scan["name"], scan["repo_url"]))
        breakdown = results["compliance_policy_breakdown"]
        info = {"id": scan_id, "project": scan["project"], "project_name": scan["name"], "owner": scan["owner"], "sender": "CLI",
                "created": CREATED, "modified": CREATED, "scan_start": CREATED, "scan_finish": CREATED, "status": "finished",
                "scan_percentage": 100, "scan_type": scan["scan_type"], "license_status": "finished",
                "scan_summaries": [dict(results["issue_breakdown"], summary_type="vulnerability"),
                                   {"summary_type": "license", "count": len(results["licenses"])}],
                "summary": {"lib_ver_count": results["lib_ver_count"], "issue_count": len(scan["issues"])},
                "policy": {"policy_name": policy, "no_of_rules": len(self.advisories.get("policies", {}).get(policy, []))} if policy else None}
        info.update(approved_count=breakdown["approve"], flagged_count=breakdown["flag"], denied_count=breakdown["deny"],
                    not_in_rules_count=0, license_issues_count=0)
        return info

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


def components_of_upload(file_name, data):
    """The files of an uploaded zip, or the one uploaded file, as components: "lib-1.2.jar" is lib 1.2."""
    names = [file_name]
    if zipfile.is_zipfile(io.BytesIO(data)):
        names = [n.rsplit("/", 1)[-1] for n in zipfile.ZipFile(io.BytesIO(data)).namelist() if not n.endswith("/")]
    components = []
    for name in sorted(names):
        match = re.fullmatch(r"(.+?)-(\d[\w.-]*?)(\.[a-z]+)?", name)
        components.append({"name": match[1] if match else name, "group": "", "version": match[2] if match else ""})
    return components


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
        """The user the request's token acts for (0 for the organization), or None after a 401."""
        token = self.headers.get("Authorization")
        if token in self.state.tokens:
            return 0
        if token in self.state.user_tokens:
            return self.state.user_tokens[token]
        self.send(401, {"detail": "Authentication credentials were not provided."})
        return None

    def form(self):
        message = email.message_from_bytes(b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + self.body(),
                                           policy=email.policy.HTTP)
        return {part.get_param("name", header="content-disposition"): (part.get_filename(), part.get_payload(decode=True))
                for part in message.iter_parts()}

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path
        download = re.fullmatch(r"/downloads/(\d+)/([a-z-]+)\.(csv|pdf|json)", path)
        if download:
            scan_id, section, fmt = int(download[1]), download[2], download[3]
            if scan_id not in self.state.scans:
                return self.send(404, {"detail": "Not found."})
            header, rows = self.state.report_rows(scan_id, section)
            if fmt == "csv":
                return self.send(200, csv_text(header, rows), "text/csv")
            if fmt == "json":
                return self.send(200, [dict(zip(header, row)) for row in rows])
            return self.send(200, pdf_bytes("scan %d %s" % (scan_id, section), header, rows), "application/pdf")
        owner = self.authorized()
        if owner is None:
            return
        if path == "/v1/users/me/":
            user = next((u for u in self.state.users.values() if u["id"] == owner), {"id": 0, "username": "organization", "email": ""})
            return self.send(200, {"userId": user["id"], "username": user["username"], "email": user["email"]})
        if path == "/v1/projects/":
            return self.send(200, {"results": [{"id": p["id"], "name": p["name"], "owner": p["owner"]} for p in self.state.projects.values()]})
        project = re.fullmatch(r"/v1/projects/(\d+)/?", path)
        if project and int(project[1]) in self.state.projects:
            scans = [i for i, s in self.state.scans.items() if s["project"] == int(project[1])]
            p = self.state.projects[int(project[1])]
            return self.send(200, {"id": p["id"], "name": p["name"], "last_scan": {"id": max(scans), "status": "finished"} if scans else None})
        files = re.fullmatch(r"/v1/projects/(\d+)/files/", path)
        if files and int(files[1]) in self.state.projects:
            return self.send(200, {"results": [{k: f[k] for k in ("id", "version_name", "file_name")} for f in self.state.projects[int(files[1])]["files"]]})
        scan = re.fullmatch(r"/v1/projects/(\d+)/scans/(\d+)/", path)
        if scan and int(scan[2]) in self.state.scans and self.state.scans[int(scan[2])]["project"] == int(scan[1]):
            return self.send(200, self.state.scan_info(int(scan[2])))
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
        if path == "/v1/users/":
            account = json.loads(self.body())
            if account.get("email") in self.state.users or not account.get("password"):
                return self.send(400, {"detail": "this email is taken, or the password is missing"})
            user = {"id": next(self.state.other_ids), "username": account.get("username") or account["email"], "email": account["email"],
                    "password": account["password"]}
            self.state.users[user["email"]] = user
            return self.send(201, {k: user[k] for k in ("id", "username", "email")})
        if path == "/v1/login/":
            account = json.loads(self.body())
            user = self.state.users.get(account.get("email"))
            if not user or user["password"] != account.get("password"):
                return self.send(400, {"detail": "Unable to log in with provided credentials."})
            token = secrets.token_hex(16)
            self.state.user_tokens[token] = user["id"]
            return self.send(200, {"token": token})
        owner = self.authorized()
        if owner is None:
            return
        if path == "/binary-upload-scan/":
            fields = self.form()
            file_name, data = fields["file"]
            scan_id = self.state.add_scan(fields["project_name"][1].decode(), "", components_of_upload(file_name, data), owner, "binary")
            return self.send(201, {"scan_id": scan_id})
        files = re.fullmatch(r"/v1/projects/(\d+)/files/", path)
        if files and int(files[1]) in self.state.projects:
            fields = self.form()
            file_name, data = fields["file"]
            uploaded = {"id": next(self.state.other_ids), "version_name": fields["version_name"][1].decode(), "file_name": file_name, "data": data}
            self.state.projects[int(files[1])]["files"].append(uploaded)
            return self.send(201, {k: uploaded[k] for k in ("id", "version_name", "file_name")})
        scans = re.fullmatch(r"/v1/projects/(\d+)/scans/", path)
        if scans and int(scans[1]) in self.state.projects:
            project = self.state.projects[int(scans[1])]
            request = json.loads(self.body() or b"{}")
            uploaded = next((f for f in project["files"] if str(f["id"]) == request.get("branch")), None)
            if uploaded is None:
                return self.send(400, {"detail": "no uploaded file to scan"})
            scan_id = self.state.add_scan(project["name"], "", components_of_upload(uploaded["file_name"], uploaded["data"]), owner,
                                          request.get("scan_type", "shallow"))
            return self.send(201, {"project": {"id": project["id"], "last_scan": {"id": scan_id, "status": "finished"}}})
        if path == "/ci-scan/":
            try:
                scan = json.loads(self.body())
            except ValueError:
                return self.send(400, {"detail": "JSON parse error"})
            scan_id = self.state.add_scan(scan.get("scan_name"), scan.get("repo_url") or "", components_of(scan), owner)
            return self.send(200, {"scan_id": scan_id})
        if path == "/v1/scan-log/":
            fields = {name: value.decode(errors="replace") for name, (_, value) in self.form().items()}
            self.state.logs.append((fields.get("scan_id"), fields.get("log_type"), fields.get("log_file")))
            sys.stderr.write("stand-in: log of scan %s received, %d bytes\n" % (fields.get("scan_id"), len(fields.get("log_file") or "")))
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
