/*
 * Builds text summaries of the native library folders and plugin folders found under app_rpk, next
 * to the app's files directory. Each method lists the subdirectories of its folder and turns each
 * one into a map of name and version, plus md5 for libraries. It then logs the list of maps and
 * returns its toString form. Both methods are stateless, and any exception during the scan is
 * logged and yields an empty string.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalPluginInfoUtils {

    // 获取引擎，so 包信息
    public static String getSoVersionInfo(Context context) {
        try {
            // The parent of getFilesDir is the app data directory, so a files dir of <data>/files
            // leads to <data>/app_rpk/libs.
            String filePath = context.getFilesDir().getParentFile() + File.separator + "app_rpk";
            String soDir = filePath + File.separator + "libs";
            List<Map<String, String>> list = new ArrayList<>();
            File esDirFile = new File(soDir);
            File[] esFiles = esDirFile.listFiles(File::isDirectory);
            if (esFiles != null) {
                for (File esFile : esFiles) {
                    Map<String, String> esMap = new HashMap<>();
                    // 获取文件md5信息
                    File md5Dir = new File(esFile + File.separator + ".md5");
                    File[] md5Files = md5Dir.listFiles(File::isFile);
                    // Only the first file inside .md5 is used, and its name, not its contents, is
                    // stored as md5; listFiles order is unspecified, so when there are several
                    // files the choice is arbitrary.
                    if (md5Files != null && md5Files.length > 0) {
                        File file = md5Files[0];
                        String fileName = file.getName();
                        esMap.put("md5", fileName);
                    }
                    File[] esDirChild = esFile.listFiles();
                    // Every child other than .md5 overwrites version, so when there are several
                    // entries the last one listed wins.
                    for (File file : esDirChild) {
                        if (!file.getName().equals(".md5")) {
                            esMap.put("version", file.getName());
                        }
                    }
                    esMap.put("name", esFile.getName());
                    list.add(esMap);
                }
            }
            Log.i("--==>", "so信息 is：" + list);
            // The result looks like [{name=..., version=...}], with HashMap key order unspecified;
            // a missing or empty libs folder gives [].
            return list.toString();
        } catch (Exception e) {
            Log.e("--==>", "so信息获取失败 is：", e);
        }
        return "";
    }

    // 获取所有插件版本
    public static String getPluginVersionInfo(Context context) {
        try {
            String filePath = context.getFilesDir().getParentFile() + File.separator + "app_rpk";
            String pluginDir = filePath + File.separator + "plugins";
            List<Map<String, String>> esArray = new ArrayList<>();
            File pluginDirFile = new File(pluginDir);
            File[] esDirs = pluginDirFile.listFiles(File::isDirectory);
            if (esDirs != null) {
                for (File esDir : esDirs) {
                    File[] esDirChild = esDir.listFiles();
                    Map<String, String> esMap = new HashMap<>();
                    esMap.put("name", esDir.getName());
                    if (esDirChild != null && esDirChild.length > 0) {
                        // Uses the first child's name as the version; an empty or unreadable
                        // plugin folder still adds an entry that has only a name.
                        esMap.put("version", esDirChild[0].getName());
                    }
                    esArray.add(esMap);
                }
            }
            Log.i("--==>", "插件信息 is：" + esArray);
            return esArray.toString();
        } catch (Exception e) {
            Log.e("--==>", "插件信息获取失败 is：", e);
        }
        return "";
    }
}
