# Puts the AARs' classes on the class path and compiles the app's and the libraries' resources with aapt.
# Run by Maven (generate-sources) from the project root: python3 build/resources.py
import glob, os, re, shutil, subprocess, sys, zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
main_aars = sorted(glob.glob(T + '/aars/main/*.aar'))
main_names = {os.path.basename(a) for a in main_aars}
test_aars = [a for a in sorted(glob.glob(T + '/aars/test/*.aar')) if os.path.basename(a) not in main_names]


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with zipfile.ZipFile(z.open(name)) as jar:
                    for entry in jar.namelist():
                        if not entry.endswith('/') and not entry.startswith('META-INF/'):
                            jar.extract(entry, dest)


def patch(text, macros):
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], text)
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr [^>]*name="android:[^"]+"[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', '', text)
    return text


def copy_res(aar, dest):
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not names:
            return None
        package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        for n in names:
            folder = n.split('/')[1]
            m = re.search(r'-v(\d+)$', folder)
            if m and int(m.group(1)) >= 30:
                continue
            z.extract(n, dest)
    macros = {}
    files = glob.glob(dest + '/res/*/*.xml')
    for f in files:
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[name] = value.strip()
    used = set()
    for f in files:
        text = open(f, encoding='utf-8').read()
        new = patch(text, macros)
        used |= set(re.findall(r'@id/(\w+)', new))
        if new != text:
            open(f, 'w', encoding='utf-8').write(new)
    missing = sorted(used)  # aapt refuses an @id used before the layout that adds it
    if missing:
        os.makedirs(dest + '/res/values', exist_ok=True)
        with open(dest + '/res/values/zz_ids.xml', 'w') as out:
            out.write('<resources>\n' + ''.join('<item type="id" name="%s"/>\n' % i for i in missing) + '</resources>\n')
    return package


stamp = T + '/aars/unpacked'
if not os.path.exists(stamp):
    for aar in main_aars:
        unpack_classes(aar, T + '/classes')
    for aar in test_aars:
        unpack_classes(aar, T + '/test-classes')
    shutil.rmtree(T + '/aar-res', ignore_errors=True)
    packages = []
    for aar in main_aars:
        package = copy_res(aar, T + '/aar-res/' + os.path.basename(aar)[:-4])
        if package:
            packages.append(package)
    open(stamp, 'w').write(':'.join(sorted(set(packages))))

packages = open(stamp).read()
gen = T + '/generated-sources/r'
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
       '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res']
for res in sorted(glob.glob(T + '/aar-res/*/res')):
    cmd += ['-S', res]
cmd += ['-I', FRAMEWORK, '-J', gen, '--extra-packages', packages, '-F', T + '/resources.ap_']
if subprocess.call(cmd) != 0:
    sys.exit(1)
# android:lStar (API 31) is unknown to the framework-res aapt links against, but androidx.core reads its index:
# put its id back into the ColorStateListItem array, in order, and move the later indices.
LSTAR = 0x01010647
for r in glob.glob(gen + '/**/R.java', recursive=True):
    text = open(r, encoding='utf-8').read()
    m = re.search(r'(int\[\] ColorStateListItem = \{)([^}]*)\}', text)
    if not m or 'ColorStateListItem_android_lStar' in text:
        continue
    ids = [int(x, 16) for x in re.findall(r'0x[0-9a-f]+', m.group(2))]
    pos = sum(1 for i in ids if i < LSTAR)
    ids.insert(pos, LSTAR)
    text = text[:m.start(2)] + ' ' + ', '.join('0x%08x' % i for i in ids) + ' ' + text[m.end(2):]
    text = re.sub(r'(int ColorStateListItem_\w+ = )(\d+);',
                  lambda f: f.group(1) + str(int(f.group(2)) + (int(f.group(2)) >= pos)) + ';', text)
    text = text.replace('public static final int ColorStateListItem_alpha',
                        'public static final int ColorStateListItem_android_lStar = %d;\n        public static final int ColorStateListItem_alpha' % pos, 1)
    open(r, 'w', encoding='utf-8').write(text)
