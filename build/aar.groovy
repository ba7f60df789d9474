// Puts classes.jar of every AAR dependency on the compile/test class path and
// generates R.java (app + every library package) + a resources apk with aapt.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def aarDir = new File(target, "aar")
def jarHandler = new DefaultArtifactHandler("jar")
jarHandler.addedToClasspath = true
jarHandler.language = "java"
def resDirs = []
// The framework's resource names ("attr/clipToOutline", ...), read from the apk that aapt builds against
def framework = null
def knownToFramework = { String xml ->
    if (framework == null) framework = ["aapt", "dump", "resources", "/usr/share/android-framework-res/framework-res.apk"]
        .execute().text.findAll(/spec resource 0x\w+ android:(\w+\/[\w.]+)/) { it[1] } as Set
    (xml.findAll(/android:(\w+)=/) { "attr/" + it[1] } + xml.findAll(/name="android:(\w+)"/) { "attr/" + it[1] }
        + xml.findAll(/@android:(\w+\/[\w.]+)/) { it[1] }).every { framework.contains(it) }
}
def pkgs = [] as LinkedHashSet
project.artifacts.findAll { it.type == "aar" }.each { a ->
    def dir = new File(aarDir, "${a.groupId}-${a.artifactId}-${a.baseVersion}")
    def jar = new File(dir, "classes.jar")
    if (!jar.exists()) {
        dir.mkdirs()
        new ZipFile(a.file).withCloseable { z ->
            z.entries().each { e ->
                if (e.directory) return
                if (e.name == "classes.jar" || e.name == "AndroidManifest.xml" || e.name.startsWith("res/")) {
                    // Debian's framework-res.apk is API 29: in resource dirs for API 30+ leave out what
                    // names a framework attribute or resource that it lacks (a values entry, else the file)
                    def api = (e.name =~ /^res\/[^\/]*-v(\d+)[\/-]/)
                    def newer = api.find() && api.group(1).toInteger() > 29 && e.name.endsWith(".xml")
                    def text = newer ? z.getInputStream(e).getText("UTF-8") : null
                    if (newer && !(e.name ==~ /res\/values[^\/]*\/.*/) && !knownToFramework(text)) return
                    def f = new File(dir, e.name); f.parentFile.mkdirs()
                    if (newer) f.setText(text.replaceAll(/<(\w+) name="[^"]+"[^>]*>[^<]*<\/\1>/) { knownToFramework(it[0]) ? it[0] : "" }, "UTF-8")
                    else z.getInputStream(e).withCloseable { f.withOutputStream { o -> o << it } }
                    if (e.name ==~ /res\/values[^\/]*\/.*\.xml/) {   // aapt2-only syntax -> aapt
                        f.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                                       .replaceAll(/<id name="([^"]+)">[^<]*<\/id>/, '<item type="id" name="$1"/>')
                                       .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                    }
                }
            }
        }
        if (!jar.exists()) { new java.util.jar.JarOutputStream(new FileOutputStream(jar)).close() }
    }
    a.file = jar
    if (a.scope == "runtime") a.scope = "compile"   // Gradle "implementation" deps are runtime-scoped in the POMs
    a.artifactHandler = jarHandler
    def res = new File(dir, "res")
    if (res.isDirectory() && res.list().length > 0) resDirs << res.path
    def m = new File(dir, "AndroidManifest.xml")
    if (m.exists()) { def p = (m.text =~ /package="([^"]+)"/); if (p.find()) pkgs << p.group(1) }
}
// aapt: R.java for app + libraries, and a binary resources apk for Robolectric
def gen = new File(target, "generated-sources/r"); gen.mkdirs()
def manifest = new File(project.basedir, "src/main/AndroidManifest.xml")
def appRes = new File(project.basedir, "src/main/res")
def apk = new File(target, "resources.ap_")
def cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk",
           "-J", gen.path, "-F", apk.path]
if (appRes.isDirectory()) cmd += ["-S", appRes.path]
def appAssets = new File(project.basedir, "src/main/assets")
if (appAssets.isDirectory()) cmd += ["-A", appAssets.path]
resDirs.each { cmd += ["-S", it] }
if (pkgs) cmd += ["--extra-packages", pkgs.join(":")]
log.info("aapt with ${resDirs.size()} library res dirs, ${pkgs.size()} packages")
def proc = cmd.execute()
def err = new StringBuilder(); proc.consumeProcessOutput(err, err)
if (proc.waitFor() != 0) { new File(target, "aapt-errors.txt").text = err.toString(); throw new RuntimeException("aapt failed, see target/aapt-errors.txt:\n" + err.toString().take(4000)) }
project.addCompileSourceRoot(gen.path)
// BuildConfig with the fields the code reads
def props = project.properties
def bc = new File(gen, props['android.package'].replace('.', '/') + "/BuildConfig.java"); bc.parentFile.mkdirs()
bc.text = """package ${props['android.package']};
public final class BuildConfig {
    public static final boolean DEBUG = ${props['app.debug']};
    public static final String APPLICATION_ID = "${props['android.package']}";
    public static final int VERSION_CODE = ${props['app.versionCode']};
    public static final String VERSION_NAME = "${props['app.versionName']}";
}
"""
// Kotlin sources: every file under src/main/java but the pom's not-yet list, each handed to kotlinc by its
// own path (so messages name the real file), plus the stand-ins in stubs/
def main = new File(project.basedir, "src/main/java")
def pkgDir = new File(main, props['android.package'].replace('.', '/'))
def notYet = (props['app.notYet'] ?: "").split(/\s+/).findAll { it }.collect { new File(pkgDir, it).canonicalPath }
notYet.each { if (!new File(it).exists()) throw new RuntimeException("app.notYet names a missing path: " + it) }
project.compileSourceRoots.remove(main.path)
project.compileSourceRoots.remove(main.canonicalPath)
def kept = 0
main.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def c = f.canonicalPath
    if (c.endsWith(".kt") && !notYet.any { c == it || c.startsWith(it + File.separator) }) { project.addCompileSourceRoot(f.path); kept++ }
}
def stubs = new File(project.basedir, "stubs")
if (stubs.isDirectory()) project.addCompileSourceRoot(stubs.path)
log.info("kotlin sources: ${kept} files in the build, ${notYet.size()} not-yet entries")
// Robolectric finds the app's resources through this file (what AGP writes)
def cfg = new File(project.build.testOutputDirectory, "com/android/tools/test_config.properties")
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${apk.path}\nandroid_custom_package=${project.properties['android.package']}\n"
