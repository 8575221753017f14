#!/usr/bin/env python3
"""Build step: Maven puts no AAR on a class path, so this resolves the Android libraries (AARs and
their jars) from Maven Central through their Gradle module metadata or POMs, caches them in
~/.m2/repository, merges their classes into target/android/libs.jar, keeps each AAR's res/ for aapt
and writes the list of their packages. Kotlin, coroutines, guava, JUnit and Robolectric come from
pom.xml instead."""
import json, os, re, shutil, sys, urllib.request, zipfile, xml.etree.ElementTree as ET

ROOTS = [l.split()[0] for l in open(sys.argv[1]) if l.strip() and not l.startswith('#')]
OUT = sys.argv[2]
SKIP = re.compile(r'^(org\.jetbrains\.kotlin|org\.jetbrains\.kotlinx|com\.google\.guava|junit|org\.hamcrest|org\.robolectric)[:.]')
REPO = os.path.expanduser('~/.m2/repository')
CENTRAL = 'https://repo.maven.apache.org/maven2'


def fetch(group, name, version, file):
    rel = f"{group.replace('.', '/')}/{name}/{version}/{file}"
    path = os.path.join(REPO, rel)
    if not os.path.exists(path):
        try:
            data = urllib.request.urlopen(f'{CENTRAL}/{rel}', timeout=60).read()
        except urllib.error.HTTPError as e:
            if e.code == 404: return None
            raise
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path + '.part', 'wb') as f: f.write(data)
        os.replace(path + '.part', path)
    return path


def key(v): return [int(p) if p.isdigit() else -1 for p in re.split(r'[.-]', v)]


def clean(v): return v.strip('[]()').split(',')[0]


def describe(group, name, version):
    """(files, dependencies) of one module, following Gradle's available-at to the Android variant."""
    module = fetch(group, name, version, f'{name}-{version}.module')
    if module:
        variants = [v for v in json.load(open(module))['variants']
                    if v.get('attributes', {}).get('org.gradle.usage') == 'java-runtime'
                    and v['attributes'].get('org.gradle.category', 'library') == 'library']
        rank = {'androidJvm': 0, 'jvm': 1}
        variants.sort(key=lambda v: rank.get(v['attributes'].get('org.jetbrains.kotlin.platform.type'), 2))
        if variants:
            v = variants[0]
            if 'available-at' in v:
                a = v['available-at']
                return [], [(a['group'], a['module'], a['version'])]
            deps = [(d['group'], d['module'], clean(d['version'].get('strictly') or d['version'].get('requires') or d['version'].get('prefer')))
                    for d in v.get('dependencies', []) if 'version' in d]
            return [f['url'] for f in v.get('files', [])], deps
    pom = fetch(group, name, version, f'{name}-{version}.pom')
    ns = {'m': 'http://maven.apache.org/POM/4.0.0'}
    root = ET.parse(pom).getroot()
    packaging = root.findtext('m:packaging', 'jar', ns)
    deps = []
    for d in root.findall('m:dependencies/m:dependency', ns):
        if d.findtext('m:scope', 'compile', ns) not in ('compile', 'runtime') or d.findtext('m:optional', 'false', ns) == 'true':
            continue
        deps.append((d.findtext('m:groupId', None, ns), d.findtext('m:artifactId', None, ns), clean(d.findtext('m:version', '', ns))))
    ext = 'aar' if packaging == 'aar' else 'jar'
    return ([f'{name}-{version}.{ext}'] if packaging != 'pom' else []), deps


chosen, files, queue = {}, {}, [tuple(r.split(':')) for r in ROOTS]
while queue:
    g, n, v = queue.pop(0)
    if SKIP.match(f'{g}:') or not v or '$' in v: continue
    if (g, n) in chosen and key(chosen[(g, n)]) >= key(v): continue
    chosen[(g, n)] = v
    fs, deps = describe(g, n, v)
    files[(g, n)] = [fetch(g, n, v, f) for f in fs if f.endswith(('.aar', '.jar'))]
    queue += deps

shutil.rmtree(OUT, ignore_errors=True)
os.makedirs(f'{OUT}/res')
packages, seen = [], set()
with zipfile.ZipFile(f'{OUT}/libs.jar', 'w') as out:
    def merge(jar):
        with zipfile.ZipFile(jar) as z:
            for entry in z.infolist():
                if entry.filename not in seen and not entry.filename.endswith('/'):
                    seen.add(entry.filename)
                    out.writestr(entry.filename, z.read(entry))
    for (g, n), paths in sorted(files.items()):
        for path in filter(None, paths):
            if not path.endswith('.aar'):
                merge(path); continue
            with zipfile.ZipFile(path) as aar:
                names = aar.namelist()
                for inner in [x for x in names if x == 'classes.jar' or (x.startswith('libs/') and x.endswith('.jar'))]:
                    tmp = f'{OUT}/tmp.jar'
                    open(tmp, 'wb').write(aar.read(inner)); merge(tmp); os.remove(tmp)
                res = [x for x in names if x.startswith('res/') and not x.endswith('/')]
                if res:
                    for x in res:
                        target = f'{OUT}/res/{g}.{n}/{x}'
                        os.makedirs(os.path.dirname(target), exist_ok=True)
                        data = aar.read(x)
                        # Debian's aapt links against API 29 resources, which lack API 31's lStar, and
                        # knows no <id> shorthand.
                        if x.endswith('.xml'):
                            data = re.sub(rb'<id name="([^"]+)"\s*/>', rb'<item name="\1" type="id"/>', re.sub(rb'<attr name="android:lStar"\s*/>|\s(android|app):lStar="[^"]*"', b'', data))
                        open(target, 'wb').write(data)
                    packages.append(re.search(rb'package="([^"]+)"', aar.read('AndroidManifest.xml')).group(1).decode())
open(f'{OUT}/packages.txt', 'w').write(':'.join(sorted(set(packages))))
print(f'{len(chosen)} modules, {len(seen)} entries', file=sys.stderr)
