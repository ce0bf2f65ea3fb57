#!/usr/bin/env python3
"""Build step (Maven, generate-sources): AAR classes, resources and R classes for Robolectric.

Unpacks the classes of target/aar/*.aar into target/classes (androidx.test ones into
target/test-classes), links src/main/res with every AAR's res using Debian's aapt 1 into
target/resources.ap_, keeping the ids of the committed R.java (values/public.xml), writes the
AARs' own R classes with the final ids to target/generated-sources/r and the file through which
Robolectric finds the resources.
"""
import glob, os, re, shutil, subprocess, zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
R_JAVA = 'src/main/java/com/soldalia/simplecollage/R.java'


def unpack_classes(aar, z):
    out = f'{T}/test-classes' if os.path.basename(aar).startswith('androidx.test') else f'{T}/classes'
    for name in z.namelist():
        if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
            with z.open(name) as f, zipfile.ZipFile(f) as jar:
                jar.extractall(out)


def skip_folder(folder):
    """aapt 1 and API 29's framework-res lack what -v30 and later folders use."""
    return any(int(v) >= 30 for v in re.findall(r'-v(\d+)', folder))


def rewrite(text, macros):
    """Rewrites what aapt 1 rejects in library resources as they ship."""
    text = re.sub(r'<macro name="[^"]*">[^<]*</macro>\s*', '', text)
    text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
    text = re.sub(r'<id name=("[^"]*")\s*/>', r'<item type="id" name=\1/>', text)
    text = re.sub(r'<attr [^>]*name="android:[^>]*>',
                  lambda m: re.sub(r'\s*format="[^"]*"', '', m.group(0)), text)
    text = text.replace('"@id/', '"@+id/')
    text = re.sub(r'<dimen (name="[^"]*")>([^<]*%)</dimen>', r'<item type="dimen" \1>\2</item>', text)
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    text = re.sub(r'<attr name="android:lStar"\s*/>\s*', '', text)
    return re.sub(r'<item name="android:lStar">[^<]*</item>\s*', '', text)


def copy_res(files, dest, macros):
    """files: (path inside res/, bytes)."""
    for path, data in files:
        if skip_folder(path.split('/')[0]):
            continue
        target = os.path.join(dest, path)
        os.makedirs(os.path.dirname(target), exist_ok=True)
        if path.endswith('.xml'):
            data = rewrite(data.decode('utf-8'), macros).encode('utf-8')
        with open(target, 'wb') as f:
            f.write(data)


def public_xml():
    """Pins every id of the committed R.java (type ids with them)."""
    lines, kind = ['<resources>'], None
    for line in open(R_JAVA):
        m = re.search(r'class (\w+) \{', line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r'int (\w+) = (\d+);', line)
        if m and kind != 'R':
            name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
            if kind == 'id':
                lines.append(f'  <item type="id" name="{name}"/>')
            lines.append(f'  <public type="{kind}" name="{name}" id="0x{int(m.group(2)):08x}"/>')
    return '\n'.join(lines + ['</resources>', ''])


def read_symbols(text):
    """R.txt lines: 'int type name 0x..' or 'int[] styleable name { 0x.., .. }'."""
    symbols = {}
    for line in text.splitlines():
        parts = line.split(' ', 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_r_class(package, names, final):
    kinds = {}
    for (kind, name), (jtype, value) in names.items():
        jtype, value = final.get((kind, name), (jtype, '{ }' if jtype == 'int[]' else '0'))
        kinds.setdefault(kind, []).append(f'    public static final {jtype} {name} = {value};')
    body = [f'package {package};', 'public final class R {']
    for kind in sorted(kinds):
        body += [f'  public static final class {kind} {{'] + sorted(kinds[kind]) + ['  }']
    path = f'{T}/generated-sources/r/{package.replace(".", "/")}/R.java'
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write('\n'.join(body + ['}', '']))


def main():
    for d in (f'{T}/res', f'{T}/generated-sources/r'):
        shutil.rmtree(d, ignore_errors=True)
    libs, packages, macros = [], {}, {}
    for aar in sorted(glob.glob(f'{T}/aar/*.aar')):
        with zipfile.ZipFile(aar) as z:
            unpack_classes(aar, z)
            if os.path.basename(aar).startswith('androidx.test'):
                continue
            res = [(n[4:], z.read(n)) for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
            for _, data in res:
                macros.update(re.findall(r'<macro name="([^"]*)">([^<]*)</macro>', data.decode('utf-8', 'replace')))
            package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
            if 'R.txt' in z.namelist() and z.read('R.txt').strip():
                packages.setdefault(package, {}).update(read_symbols(z.read('R.txt').decode()))
            if res:
                # material first: the higher library's resources take precedence
                libs.insert(0 if 'material' in aar else len(libs), res)
    while any('@macro/' in v for v in macros.values()):
        macros = {k: re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], v) for k, v in macros.items()}
    app = [(os.path.relpath(p, 'src/main/res'), open(p, 'rb').read())
           for p in glob.glob('src/main/res/**/*', recursive=True) if os.path.isfile(p)]
    copy_res(app + [('values/public.xml', public_xml().encode())], f'{T}/res/app', macros)
    args = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
            '-I', FRAMEWORK, '-S', f'{T}/res/app']
    for i, res in enumerate(libs):
        copy_res(res, f'{T}/res/lib{i}', macros)
        args += ['-S', f'{T}/res/lib{i}']
    os.makedirs(f'{T}/res/gen', exist_ok=True)
    subprocess.run(args + ['-J', f'{T}/res/gen', '--output-text-symbols', f'{T}/res',
                           '-F', f'{T}/resources.ap_'], check=True)
    final = read_symbols(open(f'{T}/res/R.txt').read())
    for package, names in packages.items():
        write_r_class(package, names, final)
    config = f'{T}/test-classes/com/android/tools'
    os.makedirs(config, exist_ok=True)
    with open(f'{config}/test_config.properties', 'w') as f:
        f.write(f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
                f'android_resource_apk={os.path.abspath(T + "/resources.ap_")}\n'
                'android_custom_package=com.soldalia.simplecollage\n')


if __name__ == '__main__':
    main()
