#!/bin/bash
# Regenerates the two generated <dependency> blocks of ../../pom.xml from direct-deps*.txt.
# Needs python3 and mvn (POMs missing from ~/.m2 are fetched with dependency:get).
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p gen
# versions overridden after the closure: align a compose artifact whose POM lags; prefer a stable release over a
# constraint's beta; stdlib/parcelize-runtime follow ${kotlin.version}
OVERRIDES=(io.reactivex.rxjava2:rxjava=2.2.21 androidx.compose.material:material-ripple-android=1.10.5 androidx.viewpager2:viewpager2=1.1.0
           'org.jetbrains.kotlin:kotlin-stdlib=${kotlin.version}' 'org.jetbrains.kotlin:kotlin-parcelize-runtime=${kotlin.version}')
python3 closure.py $(grep -v '^#' direct-deps.txt) > gen/closure-main.txt
python3 gen_deps.py gen/closure-main.txt "${OVERRIDES[@]}" > gen/deps-main.xml
python3 - <<'PY'
import re
p = open('../../pom.xml').read()
for name in ('deps-main',):
    block = open(f'gen/{name}.xml').read()
    p = re.sub(rf'(    <!-- BEGIN generated {name} -->\n).*?(    <!-- END generated {name} -->)',
               lambda m: m.group(1) + block + m.group(2), p, flags=re.S)
open('../../pom.xml', 'w').write(p)
PY
echo "pom.xml updated: $(grep -c '<dependency>' gen/deps-main.xml) entries"
