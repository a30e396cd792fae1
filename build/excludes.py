# dev helper (not used by the build): rewrite pom.xml's compiler excludes to the given list of source paths
import sys,re
files=sorted(set(l.strip() for l in open(sys.argv[1]) if l.strip()))
p=open('pom.xml').read()
body=''.join(f'            <exclude>{f}</exclude>\n' for f in files)
p=re.sub(r'(<excludes>\n)(.*?)(          </excludes>)',lambda m:m.group(1)+body+m.group(3),p,flags=re.S)
open('pom.xml','w').write(p)
