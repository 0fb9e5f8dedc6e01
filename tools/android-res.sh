#!/bin/bash
# Resource step of the Maven build (run by maven-antrun-plugin in generate-sources).
# With Debian's aapt (v1) and the API-29 framework-res.apk it
#  - generates an R class for every library package that has resources (R.txt not empty),
#    with the ids of the one merged resource table, so androidx.compose.ui.R.id.* etc. are valid;
#  - packages the binary resource apk (resources.arsc + res/ + assets/) Robolectric loads.
# AAR res that use framework attributes newer than API 29 (android:lStar, ...) are copied and the
# unknown android:* attributes are stripped, instead of skipping the whole res dir.
# The app's own R (com.galvavia.androidcctv.R) is hand-written; aapt's copy of it is deleted, and
# res/values/public.xml pins the app's ids to the hand-written values.
# It first unpacks every AAR copied by maven-dependency-plugin (target/aars/{main,test}/*.aar) and
# extracts its classes.jar and libs/*.jar into CLASSES (main) or TEST_CLASSES (test AARs).
# usage: android-res.sh BASEDIR BUILDDIR CLASSES TEST_CLASSES
set -euo pipefail
base=$1
build=$2
classes=$3
test_classes=$4
fw=/usr/share/android-framework-res/framework-res.apk
aars=$build/aars
out=$build/android
gen=$build/generated-sources/aapt
app_pkg=com.galvavia.androidcctv

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f $fw ] || { echo "$fw missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$out" "$gen"
mkdir -p "$out/res" "$gen"

# unpack AARs and put their code on the class paths
for scope in main test; do
  dest=$classes; [ $scope = test ] && dest=$test_classes
  mkdir -p "$dest"
  for a in "$aars/$scope"/*.aar; do
    [ -f "$a" ] || continue
    d="${a%.aar}"
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF'
    done
  done
done

# framework attrs this framework-res.apk knows
aapt dump resources $fw | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$out/fw-attrs.txt"

sdirs=()
pkgs=()
for d in "$aars"/main/* "$aars"/test/*; do
  [ -d "$d" ] || continue
  name=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$out/res/$name"
    sdirs+=(-S "$out/res/$name")
  fi
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && pkgs+=("$pkg")
  fi
done

# strip android:X attributes that the API-29 framework does not define
python3 - "$out/res" "$out/fw-attrs.txt" <<'EOF'
import os, re, sys
root, known = sys.argv[1], set(open(sys.argv[2]).read().split())
stripped = {}
for dp, _, files in os.walk(root):
    for f in files:
        if not f.endswith('.xml'):
            continue
        p = os.path.join(dp, f)
        s = open(p, encoding='utf-8').read()
        # AAPT2-only shorthand that aapt v1 rejects: <id name="x"/> -> <item type="id" name="x"/>
        if '<id ' in s:
            s2 = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            if s2 != s:
                open(p, 'w', encoding='utf-8').write(s2)
                s = s2
                stripped.setdefault(os.path.relpath(p, root).split(os.sep)[0], set())
        names = set(re.findall(r'name="android:([A-Za-z0-9_]+)"', s)) | set(re.findall(r'\sandroid:([A-Za-z0-9_]+)\s*=', s)) \
            | set(re.findall(r'\?android:(?:attr/)?([A-Za-z0-9_]+)', s))
        bad = sorted(n for n in names if n not in known)
        if not bad:
            continue
        alt = '|'.join(bad)
        t = re.sub(r'<attr\s+name="android:(?:%s)"\s*/>' % alt, '', s)
        t = re.sub(r'<attr\s+name="android:(?:%s)"\s*>.*?</attr>' % alt, '', t, flags=re.S)
        t = re.sub(r'<item\s+name="android:(?:%s)"\s*>.*?</item>' % alt, '', t, flags=re.S)
        t = re.sub(r'\s+android:(?:%s)\s*=\s*"[^"]*"' % alt, '', t)
        if t != s:
            open(p, 'w', encoding='utf-8').write(t)
            rel = os.path.relpath(p, root).split(os.sep)[0]
            stripped.setdefault(rel, set()).update(bad)
for lib, names in sorted(stripped.items()):
    if names:
        print('android-res: %s: stripped android:%s (newer than framework-res API 29)' % (lib, ', android:'.join(sorted(names))))
EOF

# Manifest for Robolectric (in binary-resources mode it parses the manifest packaged in the
# resource apk, so this one is what aapt packages): the app's manifest plus the <activity> entries of the test AARs
# (ui-test-manifest declares androidx.activity.ComponentActivity, which createComposeRule() launches).
python3 - "$base/src/main/AndroidManifest.xml" "$out/AndroidManifest-test.xml" "$aars"/test/*/AndroidManifest.xml <<'EOF'
import re, sys
app = open(sys.argv[1], encoding='utf-8').read()
extra = []
for m in sys.argv[3:]:
    s = re.sub(r'<!--.*?-->', '', open(m, encoding='utf-8').read(), flags=re.S)
    extra += re.findall(r'<activity\b[^>]*/>|<activity\b[^>]*[^/]>.*?</activity>', s, flags=re.S)
merged = app.replace('</application>', ''.join('    %s\n' % e for e in extra) + '    </application>', 1)
open(sys.argv[2], 'w', encoding='utf-8').write(merged)
EOF

# aapt's copy of the manifest: API-29 aapt rejects newer foregroundServiceType values (camera is API 30).
sed -E 's/[[:space:]]android:foregroundServiceType="[^"]*"//' "$out/AndroidManifest-test.xml" > "$out/AndroidManifest.xml"

extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

aapt package -f --auto-add-overlay \
  -M "$out/AndroidManifest.xml" \
  -I $fw \
  -S "$base/src/main/res" "${sdirs[@]}" \
  "${assets[@]}" \
  --min-sdk-version 26 --target-sdk-version 34 \
  -m -J "$gen" --extra-packages "$extra" \
  -F "$out/resources.ap_"

# the app's own R is hand-written in src/main/java
rm -f "$gen/${app_pkg//.//}/R.java"
echo "android-res: ${#pkgs[@]} library R classes, $(( ${#sdirs[@]} / 2 )) AAR res dirs, apk $(stat -c %s "$out/resources.ap_") bytes"
