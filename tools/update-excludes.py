#!/usr/bin/env python3
"""Sets the pom's exclude list to the first-commit files that don't compile yet.

Compiles src/main/java (+ stubs/android, R) against the libraries alone, drops every file with an error and
compiles the rest again until what is left compiles together; writes that file set's complement into pom.xml.
Run after tools/compile-errors.sh (it needs target/aar, target/generated-sources/r, target/classpath.txt):
    tools/compile-errors.sh >/dev/null; tools/update-excludes.py
"""
import glob, os, re, subprocess, sys, tempfile

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
t = os.environ.get('BUILD_DIR', os.path.abspath('target'))
jars = glob.glob(t + '/aar/*/classes.jar') + glob.glob(t + '/aar/*/libs/*.jar')
cp = ':'.join(jars + [open(t + '/classpath.txt').read().strip()])
base = sorted(glob.glob('src/main/java/**/*.java', recursive=True))
extra = glob.glob('stubs/android/**/*.java', recursive=True) + glob.glob(t + '/generated-sources/r/**/*.java', recursive=True)
inc = list(base)
while True:
    with tempfile.TemporaryDirectory() as d:
        with open(d + '/src.txt', 'w') as f:
            f.write('\n'.join(inc + extra))
        r = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-encoding', 'UTF-8', '--release', '17',
                            '-proc:none', '-d', d + '/out', '-cp', cp, '@' + d + '/src.txt'],
                           capture_output=True, text=True)
    bad = set(re.findall(r'^(\S+\.java):\d+: error', r.stdout + r.stderr, re.M))
    if r.returncode == 0 and not bad:
        break
    bad_main = [f for f in inc if f in bad]
    if not bad_main:
        sys.exit('errors outside src/main/java:\n' + (r.stdout + r.stderr)[:4000])
    inc = [f for f in inc if f not in bad]
excl = [f[len('src/main/java/'):] for f in base if f not in inc]
p = open('pom.xml').read()
body = '\n'.join('            <exclude>%s</exclude>' % f for f in excl)
p = re.sub(r'(          <excludes>\n).*?(\n          </excludes>)', lambda m: m.group(1) + body + m.group(2), p, flags=re.S)
open('pom.xml', 'w').write(p)
# README: the list under "## Not yet in the build" (a reason already written for a file is kept)
rd = open('README.md').read()
head, sep, tail = rd.partition('## Not yet in the build\n')
old = dict(re.findall(r'^- `([^`]+)`: (.*)$', tail, re.M))
rest = re.split(r'\n(?=## )', tail, maxsplit=1)
intro = 'These first-commit files are excluded in `pom.xml` until they compile (tools/compile-errors.sh shows why):\n\n'
lines = ''.join('- `%s`: %s\n' % (e, old.get(e, 'needs classes or names that are not in the build yet')) for e in excl)
open('README.md', 'w').write(head + sep + '\n' + intro + (lines or '(none)\n') + ('\n' + rest[1] if len(rest) > 1 else ''))
print('%d of %d files of src/main/java in the build; %d excluded' % (len(inc), len(base), len(excl)))
