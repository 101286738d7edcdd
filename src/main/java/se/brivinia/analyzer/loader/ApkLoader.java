/*
 * Prepares Android APKs for analysis and builds a Soot call graph from one. decompress unpacks
 * every APK in a fixed folder into a folder of the same name. runDex2Jar then turns each extracted
 * classes.dex into a jar named after that folder, so it is meant to run after decompress.
 * initializeProjectFile sets Soot's global options, registers two transformers and runs all packs.
 */
package se.brivinia.analyzer.loader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.brivinia.analyzer.transformer.EntryPointTransformer;
import se.brivinia.analyzer.transformer.MyTransform;
import se.brivinia.util.LinuxCommandUtil;

import soot.PackManager;
import soot.Scene;
import soot.Transform;
import soot.jimple.toolkits.callgraph.CallGraph;
import soot.options.Options;

public class ApkLoader {
    public static void decompress() {
        File apkPath = new File("/Users/analyst/Documents/Research/apkFile");
        String targetPath = "/Users/analyst/Documents/Research/decompressFile";
        File[] apkfiles = apkPath.listFiles();
        for (File apk : apkfiles) {
            String filename = apk.getName();
            File targetFile = new File(targetPath + "/" + filename);
            // Only names ending in "apk" are handled, and each target folder keeps the full file
            // name, such as app.apk.
            if (filename.endsWith("apk")) {
                if (!targetFile.exists()) {
                    targetFile.mkdir();
                }

                //execute command to decompress apk file
                try {
                    LinuxCommandUtil.decompress(apkPath.getPath() + "/" + filename, targetFile.getPath());
                } catch (IOException e) {
                    // A failed unpack is printed and the loop moves on to the next file.
                    e.printStackTrace();
                }
            }
        }
    }

    public static void runDex2Jar() {
        String decompressFilePath = "/Users/analyst/Documents/Research/decompressFile";

        File fileobj = new File(decompressFilePath);
        File[] fileList = fileobj.listFiles();
        for (File f : fileList) {
            if (f.isDirectory()) {
                // Folders without a classes.dex at their top level are skipped.
                File classesdexpath = new File(f.getPath() + "/classes.dex");
                System.out.println(classesdexpath.getPath());
                if (classesdexpath.exists()) {
                    List<String> commands = new ArrayList<String>();
                    // Later commands use relative names (d2j-dex2jar.sh, classes-dex2jar.jar), so
                    // they rely on this cd coming first in the list.
                    commands.add("cd /Users/analyst/Documents/Research/dex2jar");
                    commands.add("chmod +x ./d2j_invoke.sh");
                    commands.add("sh d2j-dex2jar.sh " + shellQuote(classesdexpath.getPath()));
                    // Renames the converter's output after the folder minus ".apk", e.g. folder
                    // app.apk gives app.jar.
                    commands.add("mv classes-dex2jar.jar " + shellQuote("/Users/analyst/Documents/Research/jarFile/" + f.getName().replace(".apk", "") + ".jar"));
                    System.out.println(f.getName());
                    try {
                        LinuxCommandUtil.exec(commands);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {                          //pause before handling the next directory
                        // 10000 ms is ten seconds per converted folder; an interrupt is only
                        // printed and the loop continues.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static String shellQuote(String arg) {
        // Wraps the argument in single quotes and rewrites each inner quote as '\'' so the shell
        // reads the text literally, e.g. it's becomes 'it'\''s'.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    public static CallGraph initializeProjectFile(String path, String androidJar) {
        // These settings go into Soot's global singletons, so they affect every later Soot use in
        // this process and must be set before loadNecessaryClasses.
        Options.v().set_src_prec(Options.src_prec_apk);
        Options.v().set_process_dir(Collections.singletonList(path));
        Options.v().set_force_android_jar(androidJar);
        // Phantom references let classes found neither in the APK nor in the android jar load as
        // placeholders instead of failing the load.
        Options.v().set_allow_phantom_refs(true);
        Options.v().set_prepend_classpath(true);
        // Whole-program mode enables the whole-program packs, including wjpp; the lines after it
        // switch off the optimization, annotation, Baf and tagging packs.
        Options.v().set_whole_program(true);
        Options.v().set_output_format(Options.output_format_dex);
        Options.v().setPhaseOption("wjpp", "enabled:true");
        Options.v().setPhaseOption("wjop", "enabled:false");
        Options.v().setPhaseOption("wjap","enabled:false");
        Options.v().setPhaseOption("jop", "enabled:false");
        Options.v().setPhaseOption("jap", "enabled:false");
        Options.v().setPhaseOption("bb", "enabled:false");
        Options.v().setPhaseOption("tag", "enabled:false");
        Options.v().set_process_multiple_dex(true);
        Options.v().set_keep_line_number(true);
        // Classes must be loaded before packs run, so the transformers are registered after
        // loading and before runPacks.
        Scene.v().loadNecessaryClasses();

        MyTransform myTransform = new MyTransform();
        // The wjpp transformer runs once over the whole program before call graph construction,
        // while the jtp one runs on each method body.
        PackManager.v().getPack("wjpp").add(new Transform("wjpp.entrypoints", new EntryPointTransformer()));
        PackManager.v().getPack("jtp").add(new Transform("jtp.mytransform", myTransform));
        PackManager.v().runPacks();

        // Returns the call graph held by the MyTransform instance after all packs have run.
        return myTransform.getCallGraph();
    }
}
