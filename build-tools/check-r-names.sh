#!/bin/bash
# Every R.<type>.<name> the sources use (not android.R) must be a field of the app's generated R.
cd "$(dirname "$0")/.."
R=target/generated-sources/r/com/taltedor/firearmenator/R.java
refs=$(grep -rhoP '(?<![\w.])R\.(anim|array|attr|bool|color|dimen|drawable|id|integer|layout|menu|mipmap|plurals|raw|string|style|styleable|xml)\.\w+' src/main/java stubs 2>/dev/null | sort -u)
missing=0
for ref in $refs; do
  type=$(echo "$ref" | cut -d. -f2); name=$(echo "$ref" | cut -d. -f3)
  if ! awk -v t="$type" -v n="$name" '
      $0 ~ "public static final class " t " " {inside=1; next}
      inside && /^    }/ {inside=0}
      inside && $0 ~ "int(\\[\\])? " n "[ =;]" {found=1}
      END {exit !found}' "$R"; then
    echo "MISSING $ref"; missing=$((missing+1))
  fi
done
[ "$missing" -eq 0 ] || status=1
echo "checked $(echo "$refs" | grep -c .) names, $missing missing"
exit ${status:-0}
