#!/usr/bin/env python3
"""Writes deps/pom.xml: the whole dependency graph flattened once, Gradle-style.

Highest requested version wins; dependency constraints, platforms (BOMs) and
POM dependencyManagement only raise versions of modules already in the graph;
a Kotlin-multiplatform root is followed to its -android or -jvm artifact.
Every artifact is pinned with its real type and a *:* exclusion, so plain
Maven takes the list as it is. Run after changing a version below:
    python3 deps/gen.py
"""
import functools, json, os, re, urllib.error, urllib.request
import xml.etree.ElementTree as ET

REPO = 'https://repo.maven.apache.org/maven2'
LOCAL = os.path.expanduser('~/.m2/repository')
CACHE = os.path.expanduser('~/.cache/loude-deps')

PLATFORMS = ['androidx.compose:compose-bom:2024.12.01']
MAIN = '''
org.jetbrains.kotlin:kotlin-stdlib:2.2.21
androidx.compose.ui:ui:1.7.6  androidx.compose.ui:ui-graphics:1.7.6  androidx.compose.ui:ui-text:1.7.6
androidx.compose.foundation:foundation:1.7.6  androidx.compose.animation:animation:1.7.6
androidx.compose.runtime:runtime:1.7.6  androidx.compose.material3:material3:1.3.1
androidx.compose.material:material-icons-extended:1.7.6
androidx.activity:activity-compose:1.9.3  androidx.navigation:navigation-compose:2.8.5
androidx.lifecycle:lifecycle-viewmodel-compose:2.8.7  androidx.lifecycle:lifecycle-runtime-compose:2.8.7
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.7
com.google.dagger:hilt-android:2.52  com.google.dagger:dagger:2.52
androidx.hilt:hilt-navigation-compose:1.2.0  androidx.core:core-ktx:1.13.1
androidx.security:security-crypto:1.1.0-alpha06  androidx.annotation:annotation:1.8.1
org.jetbrains.kotlinx:kotlinx-coroutines-android:1.8.1
org.jetbrains.kotlinx:kotlinx-coroutines-play-services:1.8.1
com.squareup.okhttp3:okhttp:4.12.0  com.google.code.gson:gson:2.11.0
com.squareup.retrofit2:retrofit:2.11.0  com.squareup.retrofit2:converter-gson:2.11.0
'''.split()
PROVIDED = ['org.robolectric:android-all:15-robolectric-14663667-2']
TEST = '''
junit:junit:4.13.2  org.robolectric:robolectric:4.18.1
androidx.compose.ui:ui-test-junit4-android:1.7.6
org.jetbrains.kotlinx:kotlinx-coroutines-test:1.8.1
'''.split()
FORCE = {('org.robolectric', 'nativeruntime-dist-compat'): '1.0.19'}


def fetch(path):
    for f in (os.path.join(LOCAL, path), os.path.join(CACHE, path)):
        if os.path.exists(f):
            return open(f, encoding='utf-8').read() or None
    try:
        data = urllib.request.urlopen(f'{REPO}/{path}', timeout=60).read().decode('utf-8')
    except urllib.error.HTTPError as e:
        if e.code != 404:
            raise
        data = ''
    f = os.path.join(CACHE, path)
    os.makedirs(os.path.dirname(f), exist_ok=True)
    open(f, 'w', encoding='utf-8').write(data)
    return data or None


def vcmp(a, b):
    """Gradle's version order: 1.0-alpha01 < 1.0-rc01 < 1.0 < 1.0.1."""
    rank = {'dev': 0, 'rc': 2, 'snapshot': 3, 'final': 4, 'ga': 4, 'release': 4, 'sp': 5}
    pa, pb = re.findall(r'\d+|[A-Za-z]+', a), re.findall(r'\d+|[A-Za-z]+', b)
    for x, y in zip(pa, pb):
        if x == y:
            continue
        if x.isdigit() and y.isdigit():
            return int(x) - int(y)
        if x.isdigit() != y.isdigit():
            return 1 if x.isdigit() else -1
        rx, ry = rank.get(x.lower(), 1), rank.get(y.lower(), 1)
        return rx - ry if rx != ry else (1 if x > y else -1)
    if len(pa) == len(pb):
        return 0
    longer, sign = (pa, 1) if len(pa) > len(pb) else (pb, -1)
    return sign if longer[min(len(pa), len(pb))].isdigit() else -sign


vmax = lambda vs: max(vs, key=functools.cmp_to_key(vcmp))


def base(g, a, v):
    return f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}"


def unrange(v):
    return v.strip('[]()').split(',')[0].strip() if v else None


class Meta:
    """One module version: its artifact (or None), dependencies and constraints."""
    def __init__(self):
        self.artifact = None  # (version, type, classifier)
        self.deps = []  # (g, a, version or None, excludes, is_platform)
        self.cons = []  # (g, a, version)


def from_module(m, g, a, v, platform):
    cat = 'platform' if platform else 'library'
    best, score = None, None
    for var in m['variants']:
        at = var.get('attributes', {})
        caps = var.get('capabilities')
        if at.get('org.gradle.category') not in (cat, 'enforced-platform' if platform else cat) \
                or at.get('org.gradle.usage') not in ('java-runtime', 'kotlin-runtime', None) \
                or at.get('org.gradle.libraryelements', 'jar') not in ('jar', 'aar') \
                or caps and not any(c['group'] == g and c['name'] == a for c in caps):
            continue
        ptype = {'androidJvm': 3, 'jvm': 2, None: 1}.get(at.get('org.jetbrains.kotlin.platform.type'), -9)
        env = {'android': 2, None: 1}.get(at.get('org.gradle.jvm.environment'), 0)
        if ptype > 0 and (score is None or (ptype, env) > score):
            best, score = var, (ptype, env)
    r = Meta()
    if best is None:
        if not platform:
            raise SystemExit(f'no runtime variant in {g}:{a}:{v}')
        return r
    if 'available-at' in best:
        t = best['available-at']
        r.deps.append((t['group'], t['module'], t['version'], frozenset(), platform))
        return r
    for f in best.get('files', []):
        url = f['url']
        fv = url.split('/')[1] if url.startswith('../') else v
        name = url.split('/')[-1]
        stem, ext = name.rsplit('.', 1)
        if ext in ('aar', 'jar') and not platform:
            cls = stem[len(f'{a}-{fv}-'):] if stem.startswith(f'{a}-{fv}-') else None
            r.artifact = (fv, ext, cls)
            break
    for d in best.get('dependencies', []):
        ver = d.get('version', {})
        ver = ver.get('strictly') or ver.get('requires') or ver.get('prefer')
        ex = frozenset((e['group'], e['module']) for e in d.get('excludes', []))
        plat = d.get('attributes', {}).get('org.gradle.category') in ('platform', 'enforced-platform')
        r.deps.append((d['group'], d['module'], unrange(ver), ex, plat))
    for d in best.get('dependencyConstraints', []):
        ver = d.get('version', {})
        ver = ver.get('strictly') or ver.get('requires') or ver.get('prefer')
        if ver:
            r.cons.append((d['group'], d['module'], unrange(ver)))
    return r


@functools.lru_cache(None)
def pom(g, a, v):
    """Effective POM: (packaging, properties, managed {(g,a): version}, dependencies)."""
    text = fetch(base(g, a, v) + '.pom')
    if text is None:
        raise SystemExit(f'not found: {g}:{a}:{v}')
    root = ET.fromstring(re.sub(r'\sxmlns=["\'][^"\']+["\']', '', text, count=1))
    props, managed, deps = {}, {}, []
    par = root.find('parent')
    if par is not None:
        pg, pa, pv = (par.findtext(k).strip() for k in ('groupId', 'artifactId', 'version'))
        _, props, managed, deps = pom(pg, pa, pv)
        props, managed, deps = dict(props), dict(managed), list(deps)
    props.update({'project.groupId': g, 'pom.groupId': g, 'project.version': v, 'pom.version': v,
                  'project.artifactId': a, 'version': v, 'groupId': g})
    for p in root.find('properties') if root.find('properties') is not None else []:
        props[p.tag] = (p.text or '').strip()

    def sub(s):
        for _ in range(5):
            s = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s or '')
        return s.strip() or None

    def entries(path):
        for d in root.findall(path):
            yield {k: sub(d.findtext(k)) for k in ('groupId', 'artifactId', 'version', 'scope', 'optional', 'type')}, \
                frozenset((sub(e.findtext('groupId')), sub(e.findtext('artifactId'))) for e in d.findall('exclusions/exclusion'))

    for d, _ in entries('dependencyManagement/dependencies/dependency'):
        if d['scope'] == 'import':
            managed.update(pom(d['groupId'], d['artifactId'], unrange(d['version']))[2])
        else:
            managed[(d['groupId'], d['artifactId'])] = unrange(d['version'])
    for d, ex in entries('dependencies/dependency'):
        if d['scope'] in (None, 'compile', 'runtime') and d['optional'] != 'true':
            deps.append((d['groupId'], d['artifactId'], d['version'], ex))
    deps = [(dg, da, unrange(dv) or managed.get((dg, da)), ex) for dg, da, dv, ex in deps]
    return sub(root.findtext('packaging')) or 'jar', props, managed, deps


@functools.lru_cache(None)
def meta(g, a, v, platform):
    m = fetch(base(g, a, v) + '.module')
    if m:
        return from_module(json.loads(m), g, a, v, platform)
    packaging, _, managed, deps = pom(g, a, v)
    r = Meta()
    if platform or packaging == 'pom':
        r.cons = [(mg, ma, mv) for (mg, ma), mv in managed.items() if mv]
    if not platform:
        if packaging != 'pom':
            r.artifact = (v, 'aar' if packaging == 'aar' else 'jar', None)
        r.deps = [(dg, da, dv, ex, False) for dg, da, dv, ex in deps]
    return r


def walk(roots, sel):
    """One pass over the graph with the versions chosen so far."""
    reqs, cons, nodes, seen, stack = {}, [], {}, set(), list(roots)
    while stack:
        g, a, ex, plat = stack.pop()
        k = (g, a)
        v = FORCE.get(k) or sel.get(k)
        if (k, ex, plat) in seen or v is None:
            continue
        seen.add((k, ex, plat))
        m = meta(g, a, v, plat)
        if m.artifact:
            nodes[k] = m.artifact
        for dg, da, dv, dex, dplat in m.deps:
            if (dg, da) in ex or (dg, '*') in ex:
                continue
            reqs.setdefault((dg, da), set()).update([dv] if dv else [])
            stack.append((dg, da, ex | dex, dplat))
        cons += m.cons
    for cg, ca, cv in cons:
        if (cg, ca) in reqs:
            reqs[(cg, ca)].add(cv)
    return reqs, nodes


def resolve(roots):
    sel = {(g, a): v for g, a, v, _ in roots}
    start = [(g, a, frozenset(), p) for g, a, _, p in roots]
    while True:
        reqs, nodes = walk(start, sel)
        new = {k: vmax(vs | ({sel[k]} if k in sel else set())) for k, vs in reqs.items() if vs or k in sel}
        new.update({k: v for k, v in sel.items() if k not in new})
        if new == sel:
            missing = set(reqs) - set(sel)
            if missing:
                raise SystemExit(f'no version for {missing}')
            return sel, start, nodes
        sel = new


def coords(lst, plat=False):
    return [tuple(c.split(':')) + (plat,) for c in lst]


def main():
    plats = coords(PLATFORMS, True)
    sel, _, nodes = resolve(plats + coords(MAIN) + coords(PROVIDED) + coords(TEST))
    main_nodes = walk([(g, a, frozenset(), p) for g, a, _, p in plats + coords(MAIN)], sel)[1]
    prov = {tuple(c.split(':')[:2]) for c in PROVIDED}
    lines = []
    for (g, a), (v, typ, cls) in sorted(nodes.items(), key=lambda kv: (kv[0] not in main_nodes, kv[0])):
        scope = 'provided' if (g, a) in prov else 'compile' if (g, a) in main_nodes else 'test'
        lines.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                     f'<type>{typ}</type>' + (f'<classifier>{cls}</classifier>' if cls else '') +
                     f'<scope>{scope}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                     f'</exclusion></exclusions></dependency>')
    out = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'pom.xml')
    with open(out, 'w') as f:
        f.write(f'''<?xml version="1.0" encoding="UTF-8"?>
<!-- Generated by deps/gen.py: the pinned, flattened dependency list (parent of ../pom.xml). Do not edit. -->
<project xmlns="http://maven.apache.org/POM/4.0.0">
  <modelVersion>4.0.0</modelVersion>
  <groupId>cc.syvono.loude</groupId>
  <artifactId>loude-deps</artifactId>
  <version>1</version>
  <packaging>pom</packaging>
  <dependencies>
{chr(10).join(lines)}
  </dependencies>
</project>
''')
    print(f'{len(lines)} artifacts ({sum(1 for l in lines if "<type>aar" in l)} AARs) -> {out}')


if __name__ == '__main__':
    main()
