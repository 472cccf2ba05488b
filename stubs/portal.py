# Stand-in for the school portal's parents API, for running and testing the app here; not the real server.
# Usage: python3 stubs/portal.py [PORT]   (default 8089, 0 = any free port)
import json, mimetypes, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

D = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(D, 'portal.json'), encoding='utf-8') as f:
    ACC = json.load(f)['accounts']

def err(m): return {'Status': 'Error', 'Message': m}

def acct(q): return next((a for a in ACC if a['id'] == q.get('AccountId')), None)

def login(q):
    u, p = q.get('Username'), q.get('Password')
    if not u or not p: return err('Please provide your Username and Password')
    a = next((a for a in ACC if a['username'] == u), None)
    if not a or a['password'] != p: return err('Invalid Username or Password')
    return {'Status': 'OK', 'AccountId': a['id'], 'Username': u, 'Type': a['type'], 'Blog': a['blog'], 'Events': a['events']}

def students(q):
    a = acct(q)
    if not a: return err('Invalid Account')
    return {'Status': 'OK', 'Students': [{k: v for k, v in s.items() if k not in ('Comments', 'Homework')} for s in a['students']]}

def child(key):
    def h(q):
        a = acct(q)
        s = a and next((s for s in a['students'] if s['Id'] == q.get('Student')), None)
        return {'Status': 'OK', key: s[key]} if s else err('Invalid Student')
    return h

def listing(key, out):
    def h(q):
        a = acct(q)
        return {'Status': 'OK', out: a[key]} if a else err('Invalid Account')
    return h

def password(q):
    a = acct(q)
    if not a or a['username'] != q.get('Username'): return err('Invalid Account')
    if a['password'] != q.get('OldPassword'): return err('The Current Password is incorrect')
    n = q.get('NewPassword', '')
    if len(n) < 5: return err('Invalid New Password')
    a['password'] = n
    return {'Status': 'OK', 'Message': 'Password updated'}

API = {'login.php': login, 'students.php': students, 'comments.php': child('Comments'),
       'homework.php': child('Homework'), 'notices.php': listing('notices', 'Notices'),
       'posts.php': listing('posts', 'Posts'), 'update-password.php': password}

def urls(o, base):
    if isinstance(o, dict): return {k: urls(v, base) for k, v in o.items()}
    if isinstance(o, list): return [urls(v, base) for v in o]
    return base + o if isinstance(o, str) and o.startswith('files/') else o

class H(BaseHTTPRequestHandler):
    def log_message(self, *a): pass

    def send(self, code, body, ctype):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        n = int(self.headers.get('Content-Length') or 0)
        q = {k: v[0] for k, v in parse_qs(self.rfile.read(n).decode('utf-8')).items()}
        name = urlsplit(self.path).path.rstrip('/').rsplit('/', 1)[-1]
        r = API.get(name, lambda q: err('Unknown request'))(q)
        r = urls(r, 'http://127.0.0.1:%d/' % self.server.server_address[1])
        self.send(200, json.dumps(r).encode('utf-8'), 'application/json; charset=utf-8')

    def do_GET(self):
        p = unquote(urlsplit(self.path).path)
        name = p[7:] if p.startswith('/files/') else ''
        f = os.path.join(D, 'files', name)
        if not name or '..' in name or '/' in name or '\\' in name or not os.path.isfile(f):
            return self.send(404, b'Not found', 'text/plain')
        with open(f, 'rb') as fh:
            self.send(200, fh.read(), mimetypes.guess_type(f)[0] or 'application/octet-stream')

if __name__ == '__main__':
    s = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8089), H)
    print('PORT', s.server_address[1], flush=True)
    s.serve_forever()
