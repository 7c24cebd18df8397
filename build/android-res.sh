#!/usr/bin/env bash
# Android resource step of the Maven build (no Gradle/AGP here):
# unzips every AAR (classes into target/classes, test-only ones into target/test-classes), patches
# their res for Debian's aapt v1, compiles app + library res into R classes and the resource apk that
# Robolectric reads.
set -euo pipefail
BASE=$1; PKG=$2; T=$BASE/target
cd "$BASE"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aars" "$T/generated-sources/aapt"

IFS=: read -r -a MAIN < "$T/aar-main.txt" || true
IFS=: read -r -a ALL < "$T/aar-test.txt" || true

# AARs: unzip once per list
stamp=$(cat "$T/aar-main.txt" "$T/aar-test.txt" | md5sum | cut -d' ' -f1)
if [ "$(cat "$T/aars/.stamp" 2>/dev/null)" != "$stamp" ]; then
  for a in "${ALL[@]}"; do
    d=$T/aars/$(basename "$a" .aar); rm -rf "$d"; unzip -qo "$a" -d "$d"
    dest=$T/test-classes
    for m in "${MAIN[@]}"; do [ "$m" = "$a" ] && dest=$T/classes; done
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
    if [ -d "$d/libs" ]; then for j in "$d"/libs/*.jar; do unzip -qo "$j" -d "$dest"; done; fi
    if [ "$dest" = "$T/classes" ] && [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id( [^>]*)/>#<item type="id"\1/>#g' -e 's#<id( [^>]*)>([^<]*)</id>#<item type="id"\1>\2</item>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
  done
  echo "$stamp" > "$T/aars/.stamp"
fi

RES=(-S src/main/res); LIBS=()
rm -rf "$T/merged-assets"; mkdir -p "$T/merged-assets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/merged-assets/"
for a in "${MAIN[@]}"; do
  d=$T/aars/$(basename "$a" .aar)
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/merged-assets/"
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ "$p" != "$PKG" ] && [ -f "$d/R.txt" ] && LIBS+=("$p=$d/R.txt")
done

# resources: redo only when an input changed
rstamp=$( (cat "$T/aars/.stamp" build/android-res.sh src/main/AndroidManifest.xml; find src/main/res src/main/assets -type f 2>/dev/null | sort | xargs cat 2>/dev/null) | md5sum | cut -d' ' -f1)
if [ "$(cat "$T/.res-stamp" 2>/dev/null)" != "$rstamp" ] || [ ! -f "$T/classes/${PKG//.//}/R.class" ]; then
  cp src/main/AndroidManifest.xml "$T/AndroidManifest.xml"
  rm -rf "$T/generated-sources/aapt"; mkdir -p "$T/generated-sources/aapt"
  aapt package -f --auto-add-overlay --no-version-vectors \
    -M "$T/AndroidManifest.xml" "${RES[@]}" -A "$T/merged-assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -m -J "$T/generated-sources/aapt" --custom-package "$PKG" \
    --output-text-symbols "$T" -F "$T/resources.ap_"
  # each library's R holds just its own symbols (as AGP does), with the app's final values
  for l in "${LIBS[@]}"; do
    lp=${l%%=*}; out=$T/generated-sources/aapt/${lp//.//}; mkdir -p "$out"
    awk -v pkg="$lp" 'NR==FNR { k=$2" "$3; v=$0; sub(/^[^ ]+ [^ ]+ [^ ]+ /,"",v); val[k]=v; decl[k]=$1; next }
      ((k=$2" "$3) in val) && !seen[k]++ { body[$2]=body[$2] "    public static final " decl[k] " " $3 " = " val[k] ";\n" }
      END { print "package " pkg ";\npublic final class R {"; for (t in body) print "  public static final class " t " {\n" body[t] "  }";
            print "}" }' "$T/R.txt" "${l#*=}" > "$out/R.java"
  done
  find "$T/generated-sources/aapt" -name R.java > "$T/r-sources.txt"
  javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/r-sources.txt"
  echo "$rstamp" > "$T/.res-stamp"
fi

cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$T/AndroidManifest.xml
android_merged_assets=$T/merged-assets
android_custom_package=$PKG
P
