#!/usr/bin/env bash
# Unzips the AARs that Maven lists in target/aars.txt (classes into target/classes), links the
# app's res/ with theirs through Debian's aapt1 into target/resources.ap_ with the library R
# classes, and fails when a resource of the app gets another id than the committed R.java gives it.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
aars=$t/aars
gen=$t/generated-sources/r
rm -rf "$aars" "$gen"
mkdir -p "$aars/ids/values" "$gen" "$t/classes"

res=(-S src/main/res)
pkgs=()
for aar in $(tr ':' ' ' < "$t/aars.txt"); do
    dir=$aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ]; then
        # aapt1 rejects <id name=""/> and a format on an android: attr inside a declare-styleable.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's/<id name="([^"]+)"/<item type="id" name="\1"/g' \
            -e 's/(<attr name="android:[^"]+") format="[^"]*"/\1/g' \
            -e 's/<attr format="[^"]*" (name="android:[^"]+")/<attr \1/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# aapt1 knows an id only once it has parsed its @+id/, so every one is declared up front.
{
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "$aars"/*/res | sort -u \
        | sed -E 's#@\+id/(.*)#    <item type="id" name="\1"/>#'
    echo '</resources>'
} > "$aars/ids/values/ids.xml"

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res[@]}" -S "$aars/ids" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$t/resources.ap_" -J "$gen" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# The committed R.java is the app's R: each of its fields that aapt also wrote must agree.
app_r=src/main/java/com/calvevia/hcpda/uhf/R.java
gen_r=$gen/com/calvevia/hcpda/uhf/R.java
declare -A ids
cls=
while read -r line; do
    if [[ $line =~ class\ ([a-z]+) ]]; then cls=${BASH_REMATCH[1]}; fi
    if [[ $line =~ int\ ([A-Za-z0-9_]+)=(0x[0-9a-f]+)\; ]]; then
        ids[$cls.${BASH_REMATCH[1]}]=$((BASH_REMATCH[2]))
    fi
done < "$gen_r"
bad=0
while read -r line; do
    if [[ $line =~ class\ ([a-z]+) ]]; then cls=${BASH_REMATCH[1]}; fi
    if [[ $line =~ int\ ([A-Za-z0-9_]+)\ =\ ([0-9]+)\; ]]; then
        key=$cls.${BASH_REMATCH[1]}
        if [ -n "${ids[$key]:-}" ] && [ "${ids[$key]}" != "${BASH_REMATCH[2]}" ]; then
            echo "R.$key is ${BASH_REMATCH[2]} in R.java but $((ids[$key])) in the resource table" >&2
            bad=1
        fi
    fi
done < "$app_r"
rm "$gen_r"
exit $bad
