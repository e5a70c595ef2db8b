#!/usr/bin/env python3
"""Stand-in for a Forgejo server's REST API (not Forgejo itself), for trying the app and its widgets
without a real server. Python 3 standard library only.

    python3 stubs/forgejo_stub.py stubs/forgejo_sample.json 3000   # base URL http://127.0.0.1:3000

It serves, from the data file (users with tokens, repositories with owner, fork flag and update time,
and each repository's commits with author and committer dates):
  GET /api/v1/user                          the token's user
  GET /api/v1/users/{name}/heatmap          15-minute buckets of the commits that user authored
  GET /api/v1/repos/search?uid&limit&page   the user's repositories, most recently updated first
  GET /api/v1/repos/{owner}/{repo}/commits?limit&page&since   newest first, committed at or after since
Every call needs "Authorization: token <token>" (else 401); an unknown user or repository gives 404.
Lists are paged like Forgejo's: x-total-count holds the number of items, and Link holds rel="next"/"last"
while later pages exist and rel="first"/"prev" after the first page.
"""
import json
import math
import sys
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

DATA = {}


def parse_time(text):
    return datetime.fromisoformat(text.replace("Z", "+00:00"))


def user_json(user):
    return {"id": user["id"], "login": user["login"], "full_name": user.get("full_name", "")}


def repo_json(repo, owner):
    return {"id": repo["id"], "name": repo["name"], "full_name": owner["login"] + "/" + repo["name"],
            "owner": user_json(owner), "private": False, "empty": not repo["commits"],
            "fork": repo["fork"], "updated_at": repo["updated"]}


def commit_json(commit, base, full_name):
    return {"sha": commit["sha"], "html_url": "%s/%s/commit/%s" % (base, full_name, commit["sha"]),
            "commit": {"message": commit["message"], "author": commit["author"], "committer": commit["committer"]}}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = url.path.strip("/").split("/")
        auth = self.headers.get("Authorization", "")
        me = next((u for u in DATA["users"] if auth == "token " + u["token"]), None)
        if me is None:
            return self.reply(401, {"message": "token is required"})
        if parts[:2] != ["api", "v1"]:
            return self.reply(404, {"message": "not found"})
        path = parts[2:]
        if path == ["user"]:
            return self.reply(200, user_json(me))
        if len(path) == 3 and path[0] == "users" and path[2] == "heatmap":
            user = self.user_by("login", path[1])
            if user is None:
                return self.reply(404, {"message": "user does not exist"})
            buckets = {}
            for repo in DATA["repos"]:
                for commit in repo["commits"]:
                    if commit["author"]["email"] == user["email"]:
                        stamp = int(parse_time(commit["author"]["date"]).timestamp()) // 900 * 900
                        buckets[stamp] = buckets.get(stamp, 0) + 1
            return self.reply(200, [{"timestamp": t, "contributions": c} for t, c in sorted(buckets.items())])
        if path == ["repos", "search"]:
            uid = int(query.get("uid", "0"))
            repos = [r for r in DATA["repos"] if uid == 0 or self.user_by("login", r["owner"])["id"] == uid]
            repos.sort(key=lambda r: parse_time(r["updated"]), reverse=query.get("order", "asc") == "desc")
            items = [repo_json(r, self.user_by("login", r["owner"])) for r in repos]
            page, headers = self.paged(items, query)
            return self.reply(200, {"ok": True, "data": page}, headers)
        if len(path) == 4 and path[0] == "repos" and path[3] == "commits":
            repo = next((r for r in DATA["repos"] if [r["owner"], r["name"]] == path[1:3]), None)
            if repo is None:
                return self.reply(404, {"message": "repository does not exist"})
            commits = sorted(repo["commits"], key=lambda c: parse_time(c["committer"]["date"]), reverse=True)
            if "since" in query:
                since = parse_time(query["since"])
                commits = [c for c in commits if parse_time(c["committer"]["date"]) >= since]
            base = "http://%s:%d" % self.server.server_address[:2]
            items = [commit_json(c, base, "/".join(path[1:3])) for c in commits]
            page, headers = self.paged(items, query)
            return self.reply(200, page, headers)
        return self.reply(404, {"message": "not found"})

    def user_by(self, key, value):
        return next((u for u in DATA["users"] if u[key] == value), None)

    def paged(self, items, query):
        limit = max(1, int(query.get("limit", "30")))
        page = max(1, int(query.get("page", "1")))
        last = max(1, math.ceil(len(items) / limit))
        rels = []
        if page < last:
            rels += [("next", page + 1), ("last", last)]
        if page > 1:
            rels += [("first", 1), ("prev", page - 1)]
        base = "http://%s:%d%s" % (*self.server.server_address[:2], urlsplit(self.path).path)
        links = ",".join('<%s?%s>; rel="%s"' % (base, urlencode({**query, "limit": limit, "page": n}), rel)
                         for rel, n in rels)
        headers = {"x-total-count": str(len(items))}
        if links:
            headers["Link"] = links
        return items[(page - 1) * limit:page * limit], headers

    def reply(self, status, body, headers=None):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json;charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    with open(sys.argv[1]) as f:
        DATA = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2])), Handler)
    print("Forgejo stub on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
