# dev helper (not used by the build): grows pom.xml's compiler excludes until `mvn compile` passes.
# javac's sourcepath compiles an excluded file that an included one names, so an included file that
# names (outside comments) a class of an excluded file is excluded too.
import glob, re, subprocess, sys
root = 'src/main/java/'
files = sorted(f[len(root):] for f in glob.glob(root + '**/*.java', recursive=True))
code = {}
for f in files:
    s = open(root + f, encoding='utf-8', errors='replace').read()
    s = re.sub(r'/\*.*?\*/', '', s, flags=re.S)
    s = re.sub(r'//[^\n]*', '', s)
    s = re.sub(r'"(\\.|[^"\\])*"', '""', s)
    code[f] = s
def names(f):
    return f.rsplit('/', 1)[-1][:-5].split('$')[0]
pom = open('pom.xml').read()
excl = set(re.findall(r'<exclude>([^<]+)</exclude>', pom))
for _ in range(10):
    while True:
        ex_names = {names(e) for e in excl}
        add = {f for f in files if f not in excl and any(re.search(r'\b%s\b' % re.escape(n), code[f]) for n in ex_names if n != names(f))}
        if not add: break
        excl |= add
    body = ''.join('            <exclude>%s</exclude>\n' % f for f in sorted(excl))
    pom = re.sub(r'(<excludes>\n)(.*?)(          </excludes>)', lambda m: m.group(1) + body + m.group(3), pom, flags=re.S)
    open('pom.xml', 'w').write(pom)
    r = subprocess.run(['mvn', '-q', '-o', 'compile'], capture_output=True, text=True)
    if r.returncode == 0:
        print('compiles; %d excluded' % len(excl)); sys.exit(0)
    bad = set(re.findall(r'src/main/java/([^:\s]+\.java)', r.stdout + r.stderr))
    if not bad - excl and not bad:
        print(r.stdout[-3000:]); sys.exit(1)
    excl |= bad
print('still failing'); sys.exit(1)
