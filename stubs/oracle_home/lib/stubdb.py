# Stand-in for the database server itself, shared by the stand-in sqlplus, srvctl and asmcmd.
# A database is one text file $STUB_DB_DIR/<ORACLE_SID>.db (format: stubs/README.md): its state
# (key = value lines and tables) and its rules (statement patterns and the rows they answer).
# This module reads and writes that file under a lock, answers statements from the rules and
# makes the state changes a database makes by itself (startup, shutdown, open, restore points...).
import datetime
import fcntl
import os
import re
import uuid
import xml.etree.ElementTree as ET

ROOT, SEED, OPEN = 'CDB$ROOT', 'PDB$SEED', ('OPEN', 'OPEN MIGRATE')
# Tables a restore point keeps a copy of (as "<table>@<restore point>") and flashback puts back.
SNAPSHOT = ('parameters', 'pdbs', 'registry$', 'registry$upg_resume', 'registry$sqlpatch', 'invalid_objects',
            'stats_prefs', 'timezone_file')
PARAM_COLS = ['name', 'type', 'isdefault', 'in_spfile', 'default', 'value']
PDB_COLS = ['con_id', 'dbid', 'guid', 'name', 'open_mode', 'restricted', 'saved_state', 'recovery_status',
            'application_root', 'application_pdb', 'application_seed', 'application_root_con_id',
            'application_root_clone', 'proxy_pdb']
IDLE = ['ORA-01034: ORACLE not available', 'Process ID: 0', 'Session ID: 0 Serial number: 0']
NUM = re.compile(r'-?\d+(\.\d+)?$')
NAME = r'("[^"]+"|[A-Za-z][\w$#]*)'
WORD = r'[\w$#@]+'


class SqlError(Exception):
    """An error the database reports; its lines are printed as they are."""

    def __init__(self, *lines):
        super().__init__(lines[0])
        self.lines = list(lines)


class Missing(Exception):
    """A template names a value the state does not hold."""


def now():
    return datetime.datetime.now().strftime('%Y-%m-%d %H:%M:%S')


def home():
    return os.path.dirname(os.path.dirname(os.path.abspath(__file__)))


def home_version():
    """The release of this home: the first line of <home>/version that is not a comment."""
    with open(os.path.join(home(), 'version'), encoding='utf-8') as f:
        return next(l.strip() for l in f if l.strip() and not l.startswith('#'))


def db_dir():
    d = os.environ.get('STUB_DB_DIR')
    if not d or not os.path.isdir(d):
        raise SystemExit('stand-in: STUB_DB_DIR does not name a directory')
    return d


def ident(tok):
    """A name as the database keeps it: quoted as written, otherwise upper case."""
    return tok[1:-1] if tok.startswith('"') else tok.upper()


def unquote(tok):
    return tok[1:-1].replace("''", "'")


def scan(s, char):
    """Positions of char in s outside quotes, parentheses and braces."""
    depth, quote = 0, None
    for i, c in enumerate(s):
        if quote:
            quote = None if c == quote else quote
        elif c in "'\"":
            quote = c
        elif c in '({':
            depth += 1
        elif c in ')}':
            depth -= 1
        elif depth == 0 and c == char:
            yield i


def split_commas(s):
    cuts = [-1] + list(scan(s, ',')) + [len(s)]
    return [s[a + 1:b].strip() for a, b in zip(cuts, cuts[1:])]


def split_where(s):
    """(text before the top-level WHERE, condition after it or None)."""
    for i in scan(s, ' '):
        if re.match(r' where\s', s[i:i + 7], re.I):
            return s[:i], s[i + 7:]
    return s, None


class Table:
    def __init__(self, name, cols, comments=(), rows=()):
        self.name, self.cols, self.comments, self.rows = name, list(cols), list(comments), [dict(r) for r in rows]


class Database:
    """The contents of one database file: header comments, scalars, tables and the rules text."""

    def __init__(self, sid, text):
        self.sid, self.dirty, self._rules = sid, False, None
        self.head, self.scalars, self.notes, self.tables, self.rules_text = [], {}, {}, {}, ''
        lines, section, pending, table = text.split('\n'), None, [], None
        for i, line in enumerate(lines):
            st = line.strip()
            m = re.fullmatch(r'\[(state|rules|table\s+(\S+))\]', st)
            if m and st == '[rules]':
                self.rules_text = '\n'.join(lines[i + 1:])
                break
            if m:
                section, table = 'state', None
                if m.group(2):
                    table, pending = Table(m.group(2), [], pending), []
                    self.tables[table.name] = table
            elif section is None:
                self.head.append(line)
            elif st.startswith('#'):
                pending.append(st)
            elif st and table is not None:
                cells = [c.strip() for c in line.split('|')]
                table.rows.append(dict(zip(table.cols, cells))) if table.cols else table.cols.extend(cells)
            elif st:
                key, _, value = line.partition('=')
                self.scalars[key.strip()] = value.strip()
                if pending:
                    self.notes[key.strip()], pending = pending, []

    def dump(self):
        out = self.head + ['[state]']
        width = max([len(k) for k in self.scalars] + [1])
        for k, v in self.scalars.items():
            out += ([''] if out[-1] != '[state]' else []) + self.notes[k] if k in self.notes else []
            out.append(('%-*s = %s' % (width, k, v)).rstrip())
        for t in self.tables.values():      # the rows are aligned, the line of column names is not
            grid = [[r.get(c, '') for c in t.cols[:max([i + 1 for i, c in enumerate(t.cols) if c in r] + [0])]]
                    for r in t.rows]
            widths = [max([len(g[i]) for g in grid if i < len(g)] + [0]) for i in range(len(t.cols))]
            out += [''] + t.comments + ['[table %s]' % t.name, ' | '.join(t.cols)]
            out += [' | '.join(c.ljust(widths[i]) for i, c in enumerate(g)).rstrip() for g in grid]
        return '\n'.join(out + ['', '[rules]']) + '\n' + self.rules_text

    def s(self, key):
        return self.scalars.get(key, '')

    def set(self, key, value):
        self.dirty = self.dirty or self.scalars.get(key) != value
        self.scalars[key] = value

    def table(self, name, cols):
        return self.tables.setdefault(name, Table(name, cols))

    def rows(self, name):
        return self.tables[name].rows if name in self.tables else []

    def is_cdb(self):
        return self.s('cdb').upper() == 'YES'

    def root_name(self):
        return ROOT if self.is_cdb() else self.s('db_name')

    def find(self, table, key, value):
        return next((r for r in self.rows(table) if r.get(key) == value), None)

    def dict_version(self, con):
        """The data dictionary version of a container: its CATALOG row in registry$."""
        r = next((r for r in self.rows('registry$') if r.get('cid') == 'CATALOG' and r.get('con', con) == con), {})
        return r.get('version') or self.s('version')

    def rules(self):
        if self._rules is None:
            self._rules = parse_rules(self.rules_text)
        return self._rules


class Locked:
    """The database of a SID (None when it has no file), read and written under the directory lock.
    Given a home, an instance that another home started is not there either (None)."""

    def __init__(self, sid, home=None):
        self.sid, self.home = sid, home

    def __enter__(self):
        d = db_dir()
        self.fd, self.path, self.db = os.open(d, os.O_RDONLY), os.path.join(d, self.sid + '.db'), None
        fcntl.flock(self.fd, fcntl.LOCK_EX)
        if self.sid and os.path.isfile(self.path):
            with open(self.path, encoding='utf-8') as f:
                self.db = Database(self.sid, f.read())
        if self.home and self.db and self.db.s('status') not in ('CLOSED', '') and \
                self.db.s('instance_home') not in ('', self.home):
            return None
        return self.db

    def __exit__(self, kind, *rest):
        try:
            if kind is None and self.db is not None and self.db.dirty:
                with open(self.path + '.tmp', 'w', encoding='utf-8') as f:
                    f.write(self.db.dump())
                os.replace(self.path + '.tmp', self.path)
        finally:
            fcntl.flock(self.fd, fcntl.LOCK_UN)
            os.close(self.fd)


# ---------------------------------------------------------------- rules, templates, conditions

class Rule:
    def __init__(self, pairs):
        self.query, self.inn, self.needs, self.when, self.each, self.rows, self.error = \
            None, None, 'open', None, None, [], []
        for key, value in pairs:
            if key == 'query':
                self.query = re.compile(value, re.I | re.S)
            elif key == 'in':
                self.inn = None if value.lower() == 'any' else [v.strip() for v in value.split(',')]
            elif key in ('needs', 'when', 'each'):
                setattr(self, key, value.lower() if key == 'needs' else value)
            elif key in ('row', 'error'):
                getattr(self, key + ('s' if key == 'row' else '')).append(value)


def parse_rules(text):
    """Rules are blocks of "key: value" lines ended by a blank line; an indented line continues."""
    rules, pairs = [], []
    for line in text.split('\n') + ['']:
        if line.strip().startswith('#'):
            continue
        if not line.strip():
            try:
                rules += [Rule(pairs)] if pairs else []
            except re.error as e:
                print('stand-in: rule skipped, bad pattern %r: %s' % (pairs[0][1], e))
            pairs = []
        elif line[0] in ' \t' and pairs:
            pairs[-1] = (pairs[-1][0], pairs[-1][1] + ' ' + line.strip())
        else:
            key, _, value = line.partition(':')
            pairs.append((key.strip().lower(), value.strip()))
    return [r for r in rules if r.query is not None]


class Session:
    """What one sqlplus process keeps between statements: its container (None: the root of a CDB,
    or the non-CDB) and its bind variables."""

    def __init__(self):
        self.container, self.binds = None, {}

    def con_name(self, db):
        return self.container or db.root_name()

    def pdb(self, db):
        p = db.find('pdbs', 'name', self.container) if self.container else None
        if self.container and p is None:
            raise SqlError('ORA-65011: Pluggable database %s does not exist.' % self.container)
        return p


class Context:
    def __init__(self, db, sess):
        self.db, self.sess, self.con = db, sess, sess.con_name(db)

    def con_value(self, key):
        """An attribute of the current container, else the scalar of that name."""
        info = dict(self.sess.pdb(self.db) or {
            'con_id': '1' if self.db.is_cdb() else '0',
            'open_mode': self.db.s('open_mode') if self.db.s('status') in OPEN else 'MOUNTED',
            'restricted': 'YES' if self.db.s('logins') == 'RESTRICTED' else 'NO'})
        info['name'] = self.con
        info.setdefault('version', self.db.dict_version(self.con))
        return info[key] if key in info else self.word(key, [])

    def word(self, w, scopes):
        """A column of the entries in scope, else a scalar; an upper-case name finds a lower-case key."""
        for sc in scopes + [self.db.scalars]:
            for k in (w, w.lower()):
                if k in sc:
                    return sc[k]
        raise Missing(w)

    def rows_of(self, name):
        """Rows of a table (state: the scalars as one row); a table with a con column gives the
        current container's rows only, unless it is named with the prefix cdb_."""
        if name == 'state':
            return [self.db.scalars]
        every = name.lower().startswith('cdb_') and name[4:] in self.db.tables
        t = self.db.tables.get(name[4:] if every else name)
        if t is None:
            raise Missing(name)
        return [r for r in t.rows if every or 'con' not in t.cols or r.get('con') == self.con]


def match_brace(s, i):
    depth, quote = 0, False
    for j in range(i, len(s)):
        quote = quote != (s[j] == "'")
        depth += 0 if quote else {'{': 1, '}': -1}.get(s[j], 0)
        if depth == 0:
            return j + 1
    raise SqlError('stand-in: no closing } in rule text: ' + s)


def render(tmpl, ctx, scopes):
    out, i = [], 0
    while '{' in tmpl[i:]:
        j = tmpl.index('{', i)
        k = match_brace(tmpl, j)
        out += [tmpl[i:j], evaluate(tmpl[j + 1:k - 1], ctx, scopes)]
        i = k
    return ''.join(out) + tmpl[i:]


AGG = re.compile(r'(count|max|min|sum)\s+(%s)(?:\.(%s))?(?:\s+where\s+(.*))?' % (WORD, WORD), re.I | re.S)
LOOK = re.compile(r'(%s)\.(%s)(?:\s+where\s+(.*))?' % (WORD, WORD), re.S)


def evaluate(expr, ctx, scopes):
    """The value of one {placeholder}; "|text" at its end gives the value when it is missing or empty."""
    cuts = list(scan(expr, '|'))
    body, default = (expr[:cuts[-1]], expr[cuts[-1] + 1:].strip()) if cuts else (expr, None)
    try:
        value = core(body.strip(), ctx, scopes)
    except Missing:
        if default is None:
            raise
        return default
    return default if value == '' and default is not None else value


def core(body, ctx, scopes):
    m = AGG.fullmatch(body)
    if m:
        fn, col = m.group(1).lower(), m.group(3)
        rows = select(m.group(2), m.group(4), ctx, scopes)
        vals = [r[col] for r in rows if r.get(col, '') != '']
        if fn == 'count':
            return str(len(rows))
        if not vals:
            raise Missing(body)
        if fn == 'sum':
            total = sum(float(v) for v in vals)
            return str(int(total)) if total == int(total) else str(total)
        return (max if fn == 'max' else min)(vals, key=float if all(NUM.match(v) for v in vals) else str)
    m = LOOK.fullmatch(body)
    if m and m.group(1) == 'con' and not m.group(3):
        return ctx.con_value(m.group(2))
    if m:
        rows = select(m.group(1), m.group(3), ctx, scopes)
        if not rows or m.group(2) not in rows[0]:
            raise Missing(body)
        return rows[0][m.group(2)]
    return ctx.word(body, scopes)


def select(table, cond, ctx, scopes):
    return [r for r in ctx.rows_of(table) if not cond or Cond(cond, ctx, [r] + scopes).value]


TOKEN = re.compile(r"\s*(?:('(?:[^']|'')*')|(<=|>=|<>|!=|=|<|>)|([()])|(\{)|([^\s'=<>!(){}]+))")


def compare(a, op, b):
    if a in (None, '') or b in (None, ''):
        return False
    if NUM.match(a) and NUM.match(b):
        a, b = float(a), float(b)
    return {'=': a == b, '<>': a != b, '!=': a != b, '<': a < b, '>': a > b, '<=': a <= b, '>=': a >= b}[op]


class Cond:
    """A WHERE condition (stubs/README.md); NULL and empty values compare false."""

    def __init__(self, text, ctx, scopes):
        self.ctx, self.scopes, self.toks, self.i = ctx, scopes, [], 0
        while text[self.i:].strip():
            m = TOKEN.match(text, self.i)
            if not m:
                raise SqlError('stand-in: cannot read condition: ' + text)
            kind = m.lastindex
            if kind == 4:
                j = match_brace(text, m.start(4))
                self.toks.append((4, text[m.start(4) + 1:j - 1]))
                self.i = j
            else:
                self.toks.append((kind, m.group(kind)))
                self.i = m.end()
        self.i = 0
        self.value = self.expr()
        if self.i != len(self.toks):
            raise SqlError('stand-in: cannot read condition: ' + text)

    def peek(self):
        return self.toks[self.i] if self.i < len(self.toks) else (None, None)

    def kw(self, word):
        if self.peek()[0] == 5 and self.peek()[1].lower() == word:
            self.i += 1
            return True
        return False

    def expr(self):
        v = self.term()
        while self.kw('or'):
            v = self.term() or v
        return v

    def term(self):
        v = self.factor()
        while self.kw('and'):
            v = self.factor() and v
        return v

    def factor(self):
        if self.peek() == (3, '('):
            self.i += 1
            v = self.expr()
            self.i += 1
            return v
        a = self.operand()
        if self.kw('is'):
            neg = self.kw('not')
            self.kw('null')
            return (a in (None, '')) != neg
        kind, op = self.peek()
        if kind != 2:
            raise SqlError('stand-in: operator expected in condition near %r' % (op,))
        self.i += 1
        return compare(a, op, self.operand())

    def operand(self):
        kind, t = self.peek()
        self.i += 1
        try:
            if kind == 1:
                return unquote(t)
            if kind == 4:
                return evaluate(t, self.ctx, self.scopes)
            if kind == 5:
                return None if t.lower() == 'null' else self.ctx.word(t, self.scopes)
        except Missing:
            return None if kind == 4 else t
        raise SqlError('stand-in: value expected in condition near %r' % (t,))


def require(db, sess, level):
    """Raises the error a statement gets when the instance or container is not far enough up
    for it: level is started, mounted, open or write."""
    st = db.s('status')
    if st in ('CLOSED', ''):
        raise SqlError(*IDLE)
    if st == 'STARTED' and level != 'started':
        raise SqlError('ORA-01507: database not mounted')
    if st == 'MOUNTED' and level in ('open', 'write'):
        raise SqlError('ORA-01219: database or pluggable database not open: queries allowed on fixed tables or views only')
    p = sess.pdb(db)
    if p is not None and level in ('open', 'write') and p.get('open_mode', 'MOUNTED') in ('MOUNTED', ''):
        raise SqlError('ORA-01109: database not open')
    if level == 'write' and (p or db.scalars).get('open_mode') == 'READ ONLY':
        raise SqlError('ORA-16000: database or pluggable database open for read-only access')


def answer(db, sess, stmt):
    """The rows of the first rule that matches the statement, or None when none does."""
    for rule in db.rules():
        m = rule.query.fullmatch(stmt)
        ctx = Context(db, sess)
        if not m or rule.inn and ctx.con not in rule.inn and (sess.container or ROOT not in rule.inn):
            continue

        def sub(text):
            return re.sub(r'\$(\d)', lambda x: m.group(int(x.group(1))) or '', text)
        if rule.when and not Cond(sub(rule.when), ctx, []).value:
            continue
        require(db, sess, rule.needs)
        if rule.error:
            raise SqlError(*[sub(e) for e in rule.error])
        entries = [None]
        if rule.each:
            e = re.fullmatch(r'(%s)(?:\s+where\s+(.*?))?(?:\s+order\s+by\s+(%s)(\s+desc)?)?' % (WORD, WORD),
                             sub(rule.each), re.I | re.S)
            entries = select(e.group(1), e.group(2), ctx, [])
            if e.group(3):
                num = all(NUM.match(r.get(e.group(3), '')) for r in entries)
                entries.sort(key=lambda r: float(r[e.group(3)]) if num else r.get(e.group(3), ''), reverse=bool(e.group(4)))
        out = []
        for entry, tmpl in [(e, t) for e in entries for t in rule.rows]:
            try:
                out.append(render(sub(tmpl), ctx, [entry] if entry is not None else []))
            except Missing:
                pass
        return out
    return None


# ---------------------------------------------------------------- init parameters

def param_value(text):
    """The value v$parameter shows for the text of a setting: quotes off, lists joined by ", ",
    sizes such as 2G in bytes, booleans in upper case."""
    out = []
    for x in split_commas(text.strip()):
        m = re.fullmatch(r'(\d+)([KMGT])', x, re.I)
        out.append(x[1:-1] if x[:1] in "'\"" else str(int(m.group(1)) * 1024 ** ('KMGT'.index(m.group(2).upper()) + 1))
                   if m else x.upper() if x.upper() in ('TRUE', 'FALSE') else x)
    return ', '.join(out)


def guess_type(value):
    if re.fullmatch(r'\d+', value):
        return '6' if int(value) > 2 ** 31 else '3'
    return '1' if value in ('TRUE', 'FALSE') else '2'


def set_param(db, name, value, in_spfile):
    row = db.find('parameters', 'name', name)
    if row is None:
        row = {'name': name, 'type': guess_type(value), 'default': ''}
        db.table('parameters', PARAM_COLS).rows.append(row)
    row.update(value=value, isdefault='FALSE', in_spfile=in_spfile or row.get('in_spfile', 'FALSE'))
    db.dirty = True


def reset_param(db, row):
    """Back to the default; a parameter without one leaves the table."""
    if row.get('default'):
        row.update(value=row['default'], isdefault='TRUE', in_spfile='FALSE')
    else:
        db.tables['parameters'].rows.remove(row)
    db.dirty = True


def read_param_file(db, path):
    """name -> value of the lines of a pfile (or stand-in spfile) that apply to this instance."""
    values = {}
    with open(path, encoding='utf-8') as f:
        for line in f:
            line = line[:next(scan(line, '#'), len(line))].strip()
            m = re.fullmatch(r'(?:([\w*]+)\.)?("?[\w$#]+"?)\s*=\s*(.*)', line)
            if m and (m.group(1) or '*').upper() in ('*', db.sid.upper()):
                values[m.group(2).strip('"').lower()] = param_value(m.group(3))
    return values


def load_params(db, path, from_spfile):
    """The parameters of an instance started with this file: those it sets take its values,
    the others their defaults."""
    values, mark = read_param_file(db, path), 'TRUE' if from_spfile else 'FALSE'
    values.pop('spfile', None)
    for row in list(db.rows('parameters')):
        if row['name'] in values:
            row.update(value=values.pop(row['name']), isdefault='FALSE', in_spfile=mark)
        elif row['name'] != 'spfile':
            reset_param(db, row)
    for name, value in values.items():
        set_param(db, name, value, mark)
    if db.find('parameters', 'name', 'spfile'):
        db.find('parameters', 'name', 'spfile').update(value=path if from_spfile else '',
                                                         isdefault='FALSE' if from_spfile else 'TRUE')
    db.dirty = True


def write_params(db, path, kind, values, head=()):
    """Writes *.name=value lines (strings quoted as a pfile holds them) and records the file."""
    lines = list(head)
    for name in sorted(values):
        v, row = values[name], db.find('parameters', 'name', name)
        if (row or {}).get('type', guess_type(v)) == '2':
            v = ','.join("'%s'" % x.strip() for x in v.split(',')) if v else "''"
        lines.append('*.%s=%s' % (name, v))
    if not path.startswith('+'):
        if not os.path.isdir(os.path.dirname(os.path.abspath(path))):
            raise SqlError('ORA-27040: file create error, unable to create file',
                           'Linux-x86_64 Error: 2: No such file or directory')
        with open(path, 'w', encoding='utf-8') as f:
            f.write('\n'.join(lines) + '\n')
    t = db.table('files', ['path', 'kind', 'created'])
    t.rows = [r for r in t.rows if r.get('path') != path] + [{'path': path, 'kind': kind, 'created': now()}]
    db.dirty = True


# ---------------------------------------------------------------- instance

def behind(db, con):
    """A PDB opens restricted while its dictionary is not at the instance's version or a plug-in
    violation (pdb_plug_in_violations, such as a non-CDB not converted yet) is open."""
    return db.dict_version(con) != db.s('version') or db.find('pdb_plug_in_violations', 'con', con) is not None


def open_database(db, upgrade=False, restrict=False, read_only=False):
    """Opens the root; a PDB goes to its saved state (PDB$SEED read only), restricted when its
    dictionary is not at the instance's version; in upgrade mode the PDBs stay mounted."""
    db.set('status', 'OPEN MIGRATE' if upgrade else 'OPEN')
    db.set('open_mode', 'MIGRATE' if upgrade else 'READ ONLY' if read_only else 'READ WRITE')
    db.set('logins', 'RESTRICTED' if restrict else 'ALLOWED')
    for p in db.rows('pdbs'):
        mode = 'MOUNTED' if upgrade else 'READ ONLY' if p['name'] == SEED else p.get('saved_state') or 'MOUNTED'
        stale = mode != 'MOUNTED' and behind(db, p['name'])
        p.update(open_mode=mode, restricted='YES' if stale else 'NO')
    db.dirty = True


def startup(db, mode='OPEN', pfile=None, restrict=False, force=False):
    """STARTUP [FORCE] [RESTRICT] [NOMOUNT|MOUNT|OPEN|UPGRADE] [PFILE=path]: the lines it prints.
    In upgrade mode the instance reports this home's release, otherwise the root's dictionary
    version."""
    if db.s('status') not in ('CLOSED', ''):
        if not force:
            return ['ORA-01081: cannot start already-running ORACLE - shut it down first']
        shutdown(db, 'ABORT')
    if pfile and not os.path.isfile(pfile):
        return ['ORA-01078: failure in processing system parameters',
                "LRM-00109: could not open parameter file '%s'" % pfile]
    if pfile or os.path.isfile(db.s('spfile')):
        load_params(db, pfile or db.s('spfile'), not pfile)
    db.set('status', 'STARTED')
    db.set('instance_home', home())
    db.set('logins', 'ALLOWED')
    db.set('version', home_version() if mode == 'UPGRADE' else db.dict_version(db.root_name()))
    if mode == 'NOMOUNT':
        return ['ORACLE instance started.']
    db.set('status', 'MOUNTED')
    db.set('open_mode', 'MOUNTED')
    if mode == 'MOUNT':
        return ['ORACLE instance started.', 'Database mounted.']
    if db.s('resetlogs_required') == 'YES':
        return ['ORACLE instance started.', 'Database mounted.',
                'ORA-01589: must use RESETLOGS or NORESETLOGS option for database open']
    open_database(db, upgrade=mode == 'UPGRADE', restrict=restrict)
    return ['ORACLE instance started.', 'Database mounted.', 'Database opened.']


def shutdown(db, mode='IMMEDIATE'):
    st = db.s('status')
    if st in ('CLOSED', ''):
        return ['ORA-01034: ORACLE not available', 'ORA-27101: shared memory realm does not exist']
    out = [] if mode == 'ABORT' else ['Database closed.', 'Database dismounted.'] if st in OPEN else \
        ['ORA-01109: database not open', '', 'Database dismounted.'] if st == 'MOUNTED' else \
        ['ORA-01507: database not mounted', '']
    db.set('status', 'CLOSED')
    db.set('open_mode', '')
    db.set('logins', 'ALLOWED')
    for p in db.rows('pdbs'):
        p.update(open_mode='MOUNTED', restricted='NO')
    return out + ['ORACLE instance shut down.']


# ---------------------------------------------------------------- statements with built-in effects
# Each handler gets the database, the session and the match; it returns the lines to print, or
# None when the statement is not one it knows (the rules answer it then).

def h_container(db, sess, m):
    require(db, sess, 'mounted')
    if not db.is_cdb():
        raise SqlError('ORA-65090: operation only allowed in a container database')
    name = ident(m.group(1))
    if name != ROOT and db.find('pdbs', 'name', name) is None:
        raise SqlError('ORA-65011: Pluggable database %s does not exist.' % name)
    sess.container = None if name == ROOT else name
    return []


def h_session(db, sess, m):
    require(db, sess, 'started')
    return []


def h_system(db, sess, m):
    """ALTER SYSTEM SET name=value [SCOPE=...] [SID=...] and ALTER SYSTEM RESET name ..."""
    require(db, sess, 'started')
    name, rest = m.group(2).strip('"').lower(), ' ' + m.group(3)
    cut = re.search(r'\s+(scope|sid|container|comment)\s*=|\s+deferred\b|$', rest, re.I).start()
    scope = re.search(r'scope\s*=\s*(\w+)', rest[cut:], re.I)
    spfile = db.find('parameters', 'name', 'spfile')
    if scope and scope.group(1).upper() in ('SPFILE', 'BOTH') and not (spfile and spfile.get('value')):
        raise SqlError('ORA-32001: write to SPFILE requested but no SPFILE is in use')
    if m.group(1).lower() == 'set':
        set_param(db, name, param_value(rest[:cut]), None if scope and scope.group(1).upper() == 'MEMORY' else 'TRUE')
        return []
    row = db.find('parameters', 'name', name)
    if rest[:cut].strip() or not row or row.get('in_spfile') != 'TRUE':
        raise SqlError('ORA-32010: cannot find entry to delete in SPFILE')
    reset_param(db, row)
    return []


def h_database(db, sess, m):
    sub, st = m.group(1).lower(), db.s('status')
    if sub == 'mount':
        require(db, sess, 'started')
        if st != 'STARTED':
            raise SqlError('ORA-01100: database already mounted')
        db.set('status', 'MOUNTED')
        db.set('open_mode', 'MOUNTED')
        return []
    opt = re.fullmatch(r'open( resetlogs| noresetlogs| upgrade| read write| read only)?', sub)
    if not opt:
        return None
    require(db, sess, 'mounted')
    if st in OPEN:
        raise SqlError('ORA-01531: a database already open by the instance')
    if (opt.group(1) == ' resetlogs') != (db.s('resetlogs_required') == 'YES'):
        raise SqlError('ORA-01139: RESETLOGS option only valid after an incomplete database recovery'
                       if opt.group(1) == ' resetlogs' else
                       'ORA-01589: must use RESETLOGS or NORESETLOGS option for database open')
    db.set('resetlogs_required', 'NO')
    open_database(db, upgrade=opt.group(1) == ' upgrade', read_only=opt.group(1) == ' read only')
    return []


def h_pdb(db, sess, m):
    """ALTER PLUGGABLE DATABASE [names|ALL] OPEN [READ ONLY|UPGRADE] [RESTRICTED] [FORCE] | CLOSE ...
    | SAVE STATE (the open mode a startup gives); with no name, the current container."""
    parts = re.fullmatch(r'(.*?)\s*\b(open|close|save state)\b(.*)', m.group(1).strip(), re.I | re.S)
    if not parts:
        return None
    names, act, opts = parts.group(1).strip(), parts.group(2).lower(), parts.group(3).lower()
    if not db.is_cdb():
        raise SqlError('ORA-65090: operation only allowed in a container database')
    require(db, sess, 'mounted')
    every = names.lower() == 'all'
    targets = [p['name'] for p in db.rows('pdbs') if p['name'] != SEED] if every else \
        [ident(x) for x in split_commas(names)] if names else [sess.container] if sess.container else []
    if not targets and not every:
        raise SqlError('ORA-65000: missing or invalid pluggable database name')
    for name in targets:
        if db.find('pdbs', 'name', name) is None:
            raise SqlError('ORA-65011: Pluggable database %s does not exist.' % name)
    if act == 'save state':
        for name in targets:
            p = db.find('pdbs', 'name', name)
            p['saved_state'] = '' if p['open_mode'] in ('MOUNTED', 'MIGRATE') else p['open_mode']
        db.dirty = True
        return []
    if act == 'open' and db.s('status') not in OPEN:
        raise SqlError('ORA-01109: database not open')
    mode = 'READ ONLY' if 'read only' in opts else 'MIGRATE' if re.search(r'\bupgrade\b', opts) else 'READ WRITE'
    todo = []
    for name in targets:
        is_open = db.find('pdbs', 'name', name)['open_mode'] not in ('MOUNTED', '')
        if is_open != (act == 'close') and (act == 'close' or 'force' not in opts):
            if not every:
                raise SqlError('ORA-%s: pluggable database %s already %s' % (
                    ('65019', name, 'open') if act == 'open' else ('65020', name, 'closed')))
        else:
            todo.append(db.find('pdbs', 'name', name))
    warn = False
    for p in todo:
        stale = act == 'open' and mode != 'MIGRATE' and behind(db, p['name'])
        warn = warn or stale
        p.update(open_mode=mode if act == 'open' else 'MOUNTED',
                 restricted='YES' if act == 'open' and ('restricted' in opts or stale) else 'NO')
    db.dirty = True
    return ['Warning: PDB altered with errors.'] if warn else []


def restore_point(db, name):
    rp = db.find('restore_points', 'name', name)
    if rp is None:
        raise SqlError("ORA-38780: Restore point '%s' does not exist." % name)
    return rp


def h_restore_point(db, sess, m):
    verb, name, rest = m.group(1).lower(), ident(m.group(2)), m.group(3).strip().lower()
    if rest not in ('', 'guarantee flashback database') or rest and verb != 'create':
        return None
    require(db, sess, 'mounted')
    if verb == 'create':
        t = db.table('restore_points', ['name', 'time', 'guarantee', 'version'])
        if db.find('restore_points', 'name', name):
            raise SqlError("ORA-38778: Restore point '%s' already exists." % name)
        if rest and db.s('log_mode') != 'ARCHIVELOG':
            raise SqlError("ORA-38784: Cannot create restore point '%s'." % name,
                           'ORA-38785: Media recovery must be enabled for guaranteed restore point.')
        t.rows.append({'name': name, 'time': now(), 'guarantee': 'YES' if rest else 'NO', 'version': db.s('version')})
        for tn in [tn for tn in SNAPSHOT if tn in db.tables]:
            db.tables[tn + '@' + name] = Table(tn + '@' + name, db.tables[tn].cols, rows=db.tables[tn].rows)
    elif verb == 'drop':
        db.tables['restore_points'].rows.remove(restore_point(db, name))
        for tn in [tn for tn in db.tables if tn.endswith('@' + name)]:
            del db.tables[tn]
    else:
        if db.s('status') != 'MOUNTED':
            raise SqlError('ORA-38757: Database must be mounted and not open to FLASHBACK.')
        db.set('version', restore_point(db, name).get('version') or db.s('version'))
        for tn in SNAPSHOT:     # a table the restore point holds no copy of was made after it
            if tn + '@' + name not in db.tables:
                db.tables.pop(tn, None)
                continue
            db.tables[tn] = Table(tn, db.tables[tn + '@' + name].cols, db.tables.get(tn, Table('', [])).comments,
                                  db.tables[tn + '@' + name].rows)
        for p in db.rows('pdbs'):
            p.update(open_mode='MOUNTED', restricted='NO')
        db.set('resetlogs_required', 'YES')
    db.dirty = True
    return []


def h_spfile(db, sess, m):
    """CREATE SPFILE FROM PFILE|MEMORY, CREATE PFILE FROM SPFILE|MEMORY; the stand-in spfile is a pfile."""
    kind, path, source, spath = m.group(1).upper(), m.group(2), m.group(3).lower(), m.group(4)
    default = os.path.join(db_dir(), '%s%s.ora' % ('init' if kind == 'PFILE' else 'spfile', db.sid))
    if kind == 'SPFILE' and source == 'pfile':
        src = spath or os.path.join(db_dir(), 'init%s.ora' % db.sid)
        if not os.path.isfile(src):
            raise SqlError('ORA-01078: failure in processing system parameters',
                           "LRM-00109: could not open parameter file '%s'" % src)
        write_params(db, path or default, kind, read_param_file(db, src),
                     ['# Stand-in server parameter file (text), created %s from %s' % (now(), src)])
        db.set('spfile', path or default)
    elif source == 'memory':
        require(db, sess, 'started')
        write_params(db, path or default, kind, {r['name']: r.get('value', '') for r in db.rows('parameters')
                                                  if r.get('isdefault') != 'TRUE' and r['name'] != 'spfile'})
        if kind == 'SPFILE':
            db.set('spfile', path or default)
    elif kind == 'PFILE' and source == 'spfile':
        sp = spath or db.s('spfile')
        values = read_param_file(db, sp) if sp and os.path.isfile(sp) else {} if sp else {
            r['name']: r.get('value', '') for r in db.rows('parameters') if r.get('in_spfile') == 'TRUE'}
        if not values:
            raise SqlError("ORA-01565: error in identifying file '%s'" % (sp or os.path.join(db_dir(), 'spfile%s.ora' % db.sid)))
        write_params(db, path or default, kind, values)
    else:
        return None
    return []


def h_create_drop_pdb(db, sess, m):
    """CREATE adds a mounted PDB; DROP removes a closed one with its rows in the per-container tables."""
    verb, name, rest = m.group(1).lower(), ident(m.group(2)), m.group(3).strip().lower()
    if verb == 'drop' and rest not in ('', 'including datafiles', 'keep datafiles'):
        return None
    if not db.is_cdb():
        raise SqlError('ORA-65090: operation only allowed in a container database')
    require(db, sess, 'open')
    if sess.container:
        raise SqlError('ORA-65040: operation not allowed from within a pluggable database')
    p = db.find('pdbs', 'name', name)
    if verb == 'create':
        if p:
            raise SqlError('ORA-65012: Pluggable database %s already exists' % name)
        using = re.match(r"using\s+('(?:[^']|'')*')", m.group(3).strip(), re.I)
        pdb = read_manifest(unquote(using.group(1))) if using else ET.Element('PDB')
        t, guid = db.table('pdbs', PDB_COLS), pdb.get('guid') or uuid.uuid4().hex.upper()
        con_id = max([int(p['con_id']) for p in t.rows if p.get('con_id', '').isdigit()] + [2]) + 1
        t.rows.append(dict(dict.fromkeys(PDB_COLS, 'NO'), con_id=str(con_id), dbid=pdb.get('dbid') or
                           str(int(guid[:8], 16)), guid=guid, name=name, open_mode='MOUNTED', saved_state='',
                           recovery_status='ENABLED', application_root_con_id=''))
        for e in pdb.iter('table'):
            cols = e.get('cols').split('|')
            db.table(e.get('name'), ['con'] + cols).rows += [dict(zip(cols, r.text.split('|')), con=name) for r in e]
        if pdb.get('noncdb') == 'YES':
            db.table('pdb_plug_in_violations', ['con', 'message']).rows.append(
                {'con': name, 'message': 'PDB plugged in is a non-CDB, requires noncdb_to_pdb.sql be run.'})
    elif p is None:
        raise SqlError('ORA-65011: Pluggable database %s does not exist.' % name)
    elif p.get('open_mode') != 'MOUNTED':
        raise SqlError('ORA-65025: Pluggable database %s is not closed on all instances.' % name)
    else:
        for t in [t for t in db.tables.values() if '@' not in t.name and ('con' in t.cols or t.name == 'pdbs')]:
            t.rows = [r for r in t.rows if r.get('con', r.get('name')) != name]
    db.dirty = True
    return []


def write_manifest(db, con, path, pdb):
    """The XML manifest of a container (a PDB row, or None for a non-CDB): its ids and its rows of
    the per-container tables."""
    root = ET.Element('PDB', name=con, noncdb='NO' if pdb else 'YES', dbid=(pdb or db.scalars).get('dbid', ''),
                      guid=(pdb or {}).get('guid', ''))
    for t in [t for t in db.tables.values() if 'con' in t.cols and '@' not in t.name]:
        cols = [c for c in t.cols if c != 'con']
        e = ET.SubElement(root, 'table', name=t.name, cols='|'.join(cols))
        for r in [r for r in t.rows if r.get('con') == con]:
            ET.SubElement(e, 'row').text = '|'.join(r.get(c, '') for c in cols)
    try:
        ET.ElementTree(root).write(path, encoding='utf-8', xml_declaration=True)
    except OSError as e:
        raise SqlError('ORA-65026: XML metadata file error : %s' % e)
    return []


def read_manifest(path):
    try:
        return ET.parse(path).getroot()
    except (OSError, ET.ParseError) as e:
        raise SqlError('ORA-65026: XML metadata file error : %s' % e)


def h_describe(db, sess, m):
    """DBMS_PDB.DESCRIBE(pdb_descr_file => 'path') of a non-CDB open read only."""
    require(db, sess, 'open')
    if db.is_cdb() or db.s('open_mode') != 'READ ONLY':
        raise SqlError('ORA-65026: XML metadata file error : the non-CDB is not open read only')
    return write_manifest(db, db.root_name(), unquote(m.group(1)), None)


def h_unplug(db, sess, m):
    """ALTER PLUGGABLE DATABASE name UNPLUG INTO 'path' of a closed PDB; DROP ... KEEP DATAFILES next."""
    require(db, sess, 'open')
    p = db.find('pdbs', 'name', ident(m.group(1)))
    if p is None:
        raise SqlError('ORA-65011: Pluggable database %s does not exist.' % ident(m.group(1)))
    if p.get('open_mode') != 'MOUNTED':
        raise SqlError('ORA-65025: Pluggable database %s is not closed on all instances.' % p['name'])
    return write_manifest(db, p['name'], unquote(m.group(2)), p)


def dml_value(text, row):
    v = text.strip()
    f = re.fullmatch(r"to_(?:timestamp|date|char)\s*\(\s*('(?:[^']|'')*').*\)", v, re.I | re.S)
    return unquote(v) if v.startswith("'") else unquote(f.group(1)) if f else '' if v.lower() == 'null' else \
        now() if v.lower() in ('sysdate', 'systimestamp', 'current_timestamp') else \
        row[v.lower()] if row is not None and v.lower() in row else v


def h_dml(db, sess, m):
    """INSERT, UPDATE, DELETE on a state table (schema prefix ignored), in the current container."""
    verb, name = m.group(1).lower(), m.group(2).split('.')[-1].lower()
    t = next((t for n, t in db.tables.items() if n.lower() == name and '@' not in n), None)
    if t is None:
        return None
    require(db, sess, 'write')
    con = sess.con_name(db)
    if verb == 'insert':
        v = re.fullmatch(r'(?:\(([^)]*)\))?\s*values\s*\((.*)\)', m.group(3), re.I | re.S)
        if not v:
            return None
        cols = [c.strip().lower() for c in v.group(1).split(',')] if v.group(1) else [c for c in t.cols if c != 'con']
        vals = [dml_value(x, None) for x in split_commas(v.group(2))]
        if len(cols) != len(vals):
            raise SqlError('ORA-00913: too many values' if len(vals) > len(cols) else 'ORA-00947: not enough values')
        assigns = list(zip(cols, vals)) + ([('con', con)] if 'con' in t.cols and 'con' not in cols else [])
    else:
        sets, cond = split_where(m.group(3))
        if verb == 'update':
            sets = re.sub(r'^set\s+', '', sets.strip(), flags=re.I)
            assigns = [(a.partition('=')[0].strip().lower(), a.partition('=')[2]) for a in split_commas(sets)]
        elif sets.strip():
            return None
        else:
            assigns = []
        ctx = Context(db, sess)
        rows = [r for r in t.rows if ('con' not in t.cols or r.get('con') == con)
                and (not cond or Cond(cond, ctx, [r]).value)]
    for c, _ in assigns:
        if c not in t.cols:
            raise SqlError('ORA-00904: "%s": invalid identifier' % c.upper())
    if verb == 'insert':
        t.rows.append(dict(assigns))
    elif verb == 'update':
        for r in rows:
            r.update({c: dml_value(v, dict(r)) for c, v in assigns})
    else:
        t.rows = [r for r in t.rows if all(r is not x for x in rows)]
    db.dirty = True
    return []


def h_stats_prefs(db, sess, m):
    """DBMS_STATS global preferences, kept in table stats_prefs (pname|value); OFF when unset."""
    require(db, sess, 'open')
    name = m.group(1).upper()
    row = db.find('stats_prefs', 'pname', name)
    if m.lastindex == 1:
        return [row['value'] if row else 'OFF']
    if row is None:
        row = {'pname': name}
        db.table('stats_prefs', ['pname', 'value']).rows.append(row)
    row['value'] = m.group(2).upper()
    db.dirty = True
    return []


def h_dst(db, sess, m):
    """DBMS_DST.BEGIN_UPGRADE(n) in a container open in upgrade mode (n: a timezlrg_<n>.dat of this
    home), then UPGRADE_DATABASE and END_UPGRADE in it open normally. Table timezone_file (con,
    version, upgrade) keeps the container's version once it has a row; before, the scalar timezone."""
    proc, arg = m.group(1).lower(), m.group(2).strip()
    arg = unquote(arg) if arg.startswith("'") else arg
    if proc not in ('begin_upgrade', 'upgrade_database', 'end_upgrade'):
        return None
    require(db, sess, 'open')
    p, con = sess.pdb(db), sess.con_name(db)
    migrate = p['open_mode'] == 'MIGRATE' if p else db.s('status') == 'OPEN MIGRATE'
    t = db.table('timezone_file', ['con', 'version', 'upgrade'])
    row = db.find('timezone_file', 'con', con)
    if row is None:
        row = {'con': con, 'version': db.s('timezone'), 'upgrade': ''}
        t.rows.append(row)
    if proc == 'begin_upgrade':
        if not migrate:
            raise SqlError('ORA-56926: database must be in UPGRADE mode in order to start an upgrade window')
        if not os.path.isfile(os.path.join(home(), 'oracore', 'zoneinfo', 'timezlrg_%s.dat' % arg)):
            raise SqlError('ORA-30094: failed to find the time zone data file for version %s in '
                           '$ORACLE_HOME/oracore/zoneinfo' % arg)
        row['upgrade'] = arg
    elif not row.get('upgrade') or migrate:
        raise SqlError('ORA-56924: prepare window or upgrade window does not exist')
    elif proc == 'end_upgrade':
        row.update(version=row['upgrade'], upgrade='')
    db.dirty = True
    return []


HANDLERS = [(re.compile(p, re.I | re.S), h) for p, h in [
    (r'alter session set container\s*=\s*%s(?:\s+service\s*=.*)?' % NAME, h_container),
    (r'alter session set .*|commit|rollback', h_session),
    (r'alter system (set|reset)\s+("?[\w$#]+"?)\s*=?\s*(.*)', h_system),
    (r'alter database\s+(.*)', h_database),
    (r"alter pluggable database\s+%s\s+unplug into\s+('(?:[^']|'')*')" % NAME, h_unplug),
    (r'alter pluggable database\b(.*)', h_pdb),
    (r"begin dbms_pdb\.describe\s*\(\s*pdb_descr_file\s*=>\s*('(?:[^']|'')*')\s*\)\s*;\s*end", h_describe),
    (r'(create|drop) restore point\s+%s(.*)' % NAME, h_restore_point),
    (r'(flashback) database to restore point\s+%s()' % NAME, h_restore_point),
    (r"create (spfile|pfile)(?:\s*=\s*'([^']*)')?\s+from\s+(spfile|pfile|memory)(?:\s*=\s*'([^']*)')?", h_spfile),
    (r'(create|drop) pluggable database\s+%s(.*)' % NAME, h_create_drop_pdb),
    (r"select dbms_stats\.get_prefs\s*\(\s*'(\w+)'\s*\) from (?:sys\.)?dual", h_stats_prefs),
    (r"begin dbms_stats\.set_global_prefs\s*\(\s*'(\w+)'\s*,\s*'([^']*)'\s*\)\s*;\s*end;?", h_stats_prefs),
    (r'(insert) into\s+([\w$#.]+)\s*(.*)', h_dml),
    (r'(update)\s+([\w$#.]+)\s+(set\s+.*)', h_dml),
    (r'(delete)\s+(?:from\s+)?([\w$#.]+)(.*)', h_dml),
    (r'begin dbms_dst\.(\w+)\s*\(([^)]*)\)\s*; end', h_dst),
]]


def execute(db, sess, stmt):
    """The lines one SQL statement prints (text already normalized, binds in place); raises
    SqlError for the errors it gets."""
    if db is None or db.s('status') in ('CLOSED', '') and not re.match(r'create (spfile|pfile)\b', stmt, re.I):
        raise SqlError(*IDLE)
    for pattern, handler in HANDLERS:
        m = pattern.fullmatch(stmt)
        if m:
            out = handler(db, sess, m)
            if out is not None:
                return out
    out = answer(db, sess, stmt)
    if out is None:
        raise SqlError('ORA-00942: table or view does not exist' if re.match(r'(select|with)\b', stmt, re.I)
                       else 'ORA-00900: invalid SQL statement')
    return out


def find_by_name(name):
    """The SID of the database file whose db_name or db_unique_name is name, or None."""
    for f in sorted(os.listdir(db_dir())):
        if f.endswith('.db'):
            with open(os.path.join(db_dir(), f), encoding='utf-8') as fh:
                text = fh.read().split('\n[rules]', 1)[0]
            if re.search(r'^\s*db_(unique_)?name\s*=\s*%s\s*$' % re.escape(name), text, re.M | re.I):
                return f[:-3]
    return None
