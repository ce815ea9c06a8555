// Android resources + AAR class path for a plain Maven build. Run by gmavenplus-plugin
// (goal "execute", phase generate-sources), which binds `project`, `session` and `log`.
//  1. Every resolved AAR (any scope) is unzipped into target/aar/<g>_<a>_<v>/ and the Maven
//     artifact's file is swapped for its classes.jar with the "jar" handler: kotlinc, javac and
//     Surefire then put it on the compile/test class path like a plain jar of the same scope.
//  2. aapt2 (Debian package "aapt") compiles src/main/res and the res/ of every non-test AAR and
//     links them against android.platform into target/android/resources.ap_; R.java for the app
//     package comes from aapt2, each AAR package's R from that AAR's R.txt with the linked ids.
//     A committed R.java in a source root replaces the generated one and its ids are checked.
//  3. com/android/tools/test_config.properties (Robolectric's build-system API) is added as a
//     test resource, naming that apk, the manifest and the package.
// Maven properties (or -D): android.aapt2, android.platform (framework-res.apk or an android-all
// jar), android.manifest, android.res, android.customPackage, android.stableIds (comma-separated
// aapt2 stable-id files "pkg:type/name = 0x7f......" and/or R.java files whose ids must be kept).
import java.util.jar.JarOutputStream
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.manager.ArtifactHandlerManager
import org.apache.maven.model.Resource

def prop = { String k, String dflt -> (session.userProperties.getProperty(k) ?: project.properties.getProperty(k) ?: dflt) }
File base = project.basedir
File target = new File(project.build.directory)
File aarRoot = new File(target, 'aar')
File androidOut = new File(target, 'android')
File genJava = new File(target, 'generated-sources/aapt')
File genTestRes = new File(target, 'generated-test-resources/android')
String aapt2 = prop('android.aapt2', '/usr/bin/aapt2')
File platform = new File(prop('android.platform', '/usr/share/android-framework-res/framework-res.apk'))
File manifest = new File(base, prop('android.manifest', 'src/main/AndroidManifest.xml')).canonicalFile
File appRes = new File(base, prop('android.res', 'src/main/res')).canonicalFile
String stableIds = prop('android.stableIds', '')

def run = { List<String> cmd ->
    log.debug(cmd.join(' '))
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    String out = p.inputStream.text
    int rc = p.waitFor()
    if (out.trim()) out.readLines().each { rc == 0 ? log.info("aapt2: " + it) : log.error("aapt2: " + it) }
    if (rc != 0) throw new IllegalStateException("exit ${rc}: ${cmd.join(' ')}")
}
def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            File f = new File(dest, e.name).canonicalFile
            if (!f.path.startsWith(dest.canonicalPath + File.separator)) throw new IllegalStateException("bad entry ${e.name} in ${zip}")
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            zf.getInputStream(e).withCloseable { i -> f.withOutputStream { o -> o << i } }
        }
    }
}
def manifestPackage = { File m -> def g = m.exists() ? (m.text =~ /(?s)<manifest\b[^>]*?\bpackage\s*=\s*"([^"]+)"/) : null; g?.find() ? g.group(1) : '' }
// aapt2 2.19 (Android 10) predates <macro> (material >= 1.6): expand @macro/x refs, drop the macros
def expandMacros = { File res ->
    if (!res.isDirectory()) return
    def xmls = []; res.eachFileRecurse(groovy.io.FileType.FILES) { if (it.name.endsWith('.xml')) xmls << it }
    Map<String, String> macros = [:]
    xmls.findAll { it.parentFile.name.startsWith('values') }.each { f ->
        (f.getText('UTF-8') =~ /(?s)<macro\s+name="([^"]+)"\s*>(.*?)<\/macro>/).each { all, n, v -> macros[n] = v.trim() }
    }
    if (!macros) return
    xmls.each { f ->
        String t = f.getText('UTF-8'), u = t.replaceAll(/(?s)\s*<macro\s+name="[^"]+"\s*>.*?<\/macro>/, '')
        for (int i = 0; i < 5 && u.contains('@macro/'); i++) u = u.replaceAll(/@macro\/([A-Za-z0-9_.]+)/) { all, n -> macros[n] ?: all }
        if (u != t) f.setText(u, 'UTF-8')
    }
    log.info("expanded ${macros.size()} <macro> resources in ${res.parentFile.name}")
}
def nonEmpty = { File d -> d.isDirectory() && d.listFiles().any { it.isDirectory() ? it.list().length > 0 : true } }

// 1. AARs -> classes.jar on the class path
def jarHandler = session.container.lookup(ArtifactHandlerManager).getArtifactHandler('jar')
def libs = []
project.artifacts.eachWithIndex { a, idx ->
    if (a.type != 'aar') return
    File dir = new File(aarRoot, "${a.groupId}_${a.artifactId}_${a.version}")
    File stamp = new File(dir, '.unpacked-from')
    String key = "${a.file}|${a.file.length()}|${a.file.lastModified()}"
    if (!stamp.exists() || stamp.text != key) {
        dir.deleteDir(); dir.mkdirs(); unzip(a.file, dir); expandMacros(new File(dir, 'res')); stamp.text = key
    }
    File classes = new File(dir, 'classes.jar')
    if (!classes.exists()) new JarOutputStream(new FileOutputStream(classes)).close()
    if (nonEmpty(new File(dir, 'libs'))) log.warn("${a}: libs/*.jar inside the AAR are NOT put on the class path")
    a.file = classes
    a.artifactHandler = jarHandler
    libs << [a: a, dir: dir, depth: (a.dependencyTrail?.size() ?: 0), idx: idx]
}
aarRoot.listFiles()?.findAll { d -> d.isDirectory() && !libs.any { it.dir == d } }?.each { it.deleteDir() }  // stale versions
log.info("AARs on the class path as classes.jar: ${libs.size()}")

// 2. aapt2: compile each res dir once (cached by the AAR stamp), link everything
androidOut.mkdirs(); genJava.deleteDir(); genJava.mkdirs()
def resLibs = libs.findAll { it.a.scope != 'test' }
// overlay priority: app > shallow deps > deep deps (declaration order breaks ties)
resLibs.sort { x, y -> (x.depth <=> y.depth) ?: (x.idx <=> y.idx) }
List<String> overlays = []   // lowest priority first for aapt2 -R
resLibs.reverse().each { l ->
    File res = new File(l.dir, 'res')
    if (!nonEmpty(res)) return
    File flat = new File(l.dir, 'res-aapt2.zip')
    if (!flat.exists()) run([aapt2, 'compile', '--dir', res.path, '-o', flat.path])
    overlays += ['-R', flat.path]
}
File appFlat = new File(androidOut, 'app-res.zip')
appFlat.delete()
if (nonEmpty(appRes)) { run([aapt2, 'compile', '--dir', appRes.path, '-o', appFlat.path]); overlays += ['-R', appFlat.path] }
String appPackage = prop('android.customPackage', manifestPackage(manifest))
// library R classes: from each AAR's R.txt (the symbols that library uses), ids taken from the
// app's full table, as the Android Gradle plugin does; an AAR with res/ but no R.txt gets a full
// R through aapt2 --extra-packages instead.
def libR = [:]          // package -> R.txt
def extraPackages = []
resLibs.each { l ->
    String pkg = manifestPackage(new File(l.dir, 'AndroidManifest.xml'))
    if (!pkg || pkg == appPackage) return
    File rtxt = new File(l.dir, 'R.txt')
    if (rtxt.exists()) { if (rtxt.length() > 0) libR[pkg] = rtxt }
    else if (nonEmpty(new File(l.dir, 'res'))) extraPackages << pkg
}
// android.extraRPackages: comma-separated packages that get a full copy of the app's R (same ids)
extraPackages = (extraPackages + prop('android.extraRPackages', '').split(',')*.trim().findAll { it }).unique()
// R.java reader: "type/name" -> id for every int field outside class styleable
def readRJava = { File f ->
    String pkg = (f.text =~ /(?m)^\s*package\s+([\w.]+)\s*;/).with { it.find() ? it.group(1) : '' }
    Map<String, Integer> ids = [:]; String type = null
    f.eachLine { line ->
        def c = line =~ /^\s*(?:public\s+)?(?:static\s+)?(?:final\s+)?class\s+(\w+)/
        if (c.find() && c.group(1) != 'R') type = c.group(1)
        def m = line =~ /^\s*(?:public\s+)?(?:static\s+)?(?:final\s+)?int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;/
        if (type && type != 'styleable' && m.find()) ids[type + '/' + m.group(1)] = Integer.decode(m.group(2))
    }
    [pkg: pkg, ids: ids]
}
// android.stableIds: comma-separated aapt2 stable-id files ("pkg:type/name = 0x7f......") and/or
// committed R.java files, whose ids are then kept exactly
File apk = new File(androidOut, 'resources.ap_')
File symbols = new File(androidOut, 'R.txt')
def linkCmd = { File out, List<String> more ->
    [aapt2, 'link', '-o', out.path, '-I', platform.path, '--manifest', manifest.path, '--auto-add-overlay'] +
        more + (extraPackages ? ['--extra-packages', extraPackages.join(':')] : []) + overlays
}
File stableFile = null
if (stableIds) {
    // R.java field names have '.' turned into '_' (styles): learn the real names from a first link
    Map<String, String> realName = [:]
    if (stableIds.contains('.java')) {
        File emitted = new File(androidOut, 'emitted-ids.txt')
        run(linkCmd(new File(androidOut, 'names.ap_'), ['--emit-ids', emitted.path]))
        emitted.eachLine { l -> String n = l.split('=')[0].trim(); n = n.substring(n.indexOf(':') + 1); realName[n.replaceAll(/[.:-]/, '_')] = n }
    }
    Map<String, String> wanted = new LinkedHashMap()     // "pkg:type/name" -> "0x7f......"
    stableIds.split(',')*.trim().findAll { it }.each { String path ->
        File f = new File(base, path)
        if (!f.exists()) throw new IllegalStateException("android.stableIds: no file ${f}")
        def entries = f.name.endsWith('.java')
            ? readRJava(f).ids.collectEntries { k, v -> [(appPackage + ':' + (realName[k] ?: k)): String.format('0x%08x', v)] }
            : f.readLines()*.trim().findAll { it && !it.startsWith('#') }.collectEntries { l -> def kv = l.split('=')*.trim(); [(kv[0]): kv[1]] }
        entries.each { k, v ->
            if (wanted.containsKey(k) && Integer.decode(wanted[k]) != Integer.decode(v)) throw new IllegalStateException("android.stableIds: ${k} is ${wanted[k]} and ${v}")
            wanted[k] = v
        }
    }
    stableFile = new File(androidOut, 'stable-ids.txt')
    stableFile.text = wanted.collect { k, v -> "${k} = ${v}" }.join('\n') + '\n'
    log.info("aapt2 --stable-ids: ${wanted.size()} fixed ids")
}
run(linkCmd(apk, ['--java', genJava.path, '--custom-package', appPackage, '--output-text-symbols', symbols.path] +
                 (stableFile ? ['--stable-ids', stableFile.path] : []) +
                 (new File(base, 'src/main/assets').isDirectory() ? ['-A', new File(base, 'src/main/assets').path] : [])))  // assets go into the apk Robolectric reads

Map<String, String> table = [:]          // "type name" -> value, from the linked app
symbols.eachLine { line -> def p = line.split(' ', 4); if (p.length == 4) table[p[1] + ' ' + p[2]] = p[3] }
int missing = 0
libR.each { String pkg, File rtxt ->
    Map<String, List<String>> byType = new TreeMap()
    new LinkedHashSet(rtxt.readLines()).each { line ->
        def p = line.split(' ', 4)
        if (p.length != 4) return
        String v = table[p[1] + ' ' + p[2]]
        if (v == null) { missing++; log.debug("${pkg}: ${p[1]}/${p[2]} is not in the linked resources"); return }
        byType.computeIfAbsent(p[1]) { [] } << "        public static final ${p[0]} ${p[2]} = ${v};".toString()
    }
    File out = new File(genJava, pkg.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.withWriter('UTF-8') { w ->
        w << "package ${pkg};\n\n/* generated by build/android.groovy from the AAR's R.txt */\npublic final class R {\n    private R() {}\n"
        byType.each { t, fields -> w << "    public static final class ${t} {\n        private ${t}() {}\n"; fields.each { w << it << '\n' }; w << '    }\n' }
        w << '}\n'
    }
}
if (missing) log.info("${missing} symbols named in AAR R.txt files are absent from the linked resources (left out)")
// a committed R.java (in a source root) replaces the generated one for its package: check that
// its ids are the linked ones (pass it in android.stableIds to make them so)
int badIds = 0
((project.compileSourceRoots + [new File(base, 'src/main/java').path]).unique().findAll { new File(it).isDirectory() && new File(it).canonicalPath != genJava.canonicalPath }).each { String root ->
    new File(root).eachFileRecurse(groovy.io.FileType.FILES) { File f ->
        if (f.name != 'R.java') return
        def r = readRJava(f)
        File gen = new File(genJava, r.pkg.replace('.', '/') + '/R.java')
        if (!gen.exists()) return
        gen.delete()
        r.ids.each { k, v ->
            String have = table[k.replace('/', ' ')]
            if (have != null && Integer.decode(have) != v) { if (badIds++ < 10) log.error("${f}: ${k} = 0x${Integer.toHexString(v)} but the resources have ${have}") }
        }
        log.info("committed ${f} used instead of a generated R for ${r.pkg}")
    }
}
if (badIds) throw new IllegalStateException("${badIds} ids in committed R.java files differ from the linked resources: name those files in android.stableIds")
project.addCompileSourceRoot(genJava.path)
log.info("aapt2: ${apk.name} + R for ${appPackage}, ${libR.size()} library R classes from R.txt, ${extraPackages.size()} from aapt2")

// 3. Robolectric build-system API file
File cfg = new File(genTestRes, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
File appAssets = new File(base, prop('android.assets', 'src/main/assets')).canonicalFile
cfg.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${apk.path}\nandroid_custom_package=${appPackage}\n" +
    (appAssets.isDirectory() ? "android_merged_assets=${appAssets.path}\n" : '')
if (!project.testResources.any { it.directory == genTestRes.path }) {
    project.addTestResource(new Resource(directory: genTestRes.path))
}
