/*
 * Loads the plugin's translated messages from YAML files in the data folder's lang directory and
 * returns them by path, with {key} placeholder substitution. loadLanguage must run before any
 * lookup. It first rewrites config.yml and the language files when the config's major version
 * differs from the plugin's, copies any missing supported language files, and picks a code from
 * the "Language" setting or the JVM locale. It then loads that file, falling back to en_us and
 * then to an empty config. Bundled copies are chained as defaults, so a key missing from the
 * user's file is looked up in the bundled file for the same language and then in bundled English.
 * Every getMessage and getMessageList overload reads the shared langConfig.
 */
package com.caldato.chestshop.config;

import com.caldato.chestshop.ChestShop;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import pers.tany.yukinoaapi.interfacepart.configuration.IConfig;

/**
 * Language Manager with auto-detection support
 */
public class LanguageManager {
    
    private final ChestShop plugin;
    /**
     * Null until loadLanguage runs, and afterwards a lowercase code such as "zh_cn" naming the
     * file that was actually loaded.
     */
    private String currentLanguage;
    /**
     * Null before loadLanguage, in which case the lookup methods return "[LangError]" markers
     * instead of text.
     */
    private FileConfiguration langConfig;
    
    private static final String DEFAULT_LANGUAGE = "en_us";
    /**
     * These files are always present after loading. Detection can still pick another code if a
     * file for it was placed in lang by hand.
     */
    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList("en_us", "zh_cn");
    
    public LanguageManager(ChestShop plugin) {
        this.plugin = plugin;
    }
    
    /** Load language file with auto-detection. */
    public void loadLanguage() {
        // The version check runs first so that any forced rewrite of config.yml happens before the
        // "Language" key is read below, and before the missing-file check.
        handleConfigVersion();
        ensureAllLanguageFiles();
        
        // The value "default" (any case) triggers locale detection. Any other value is lowercased
        // and used as the file name, so "ZH_CN" becomes lang/zh_cn.yml.
        String configLang = plugin.getConfig().getString("Language", DEFAULT_LANGUAGE);
        
        if ("default".equalsIgnoreCase(configLang)) {
            currentLanguage = detectSystemLanguage();
            plugin.getServer().getConsoleSender().sendMessage(
                "§7[§bChestShop§7] §7自动检测系统语言：§e" + currentLanguage
            );
        } else {
            currentLanguage = configLang.toLowerCase();
        }
        
        // A null result is treated as a failure to load and triggers the en_us fallback below.
        YamlConfiguration targetConfig = IConfig.loadConfig(plugin, "lang", currentLanguage);
        
        if (targetConfig == null) {
            plugin.getServer().getConsoleSender().sendMessage(
                "§e[ChestShop] 加载语言文件失败：" + currentLanguage + "，回退到默认语言"
            );
            // Reset so that getCurrentLanguage reports the language actually loaded, not the one
            // that was requested.
            currentLanguage = DEFAULT_LANGUAGE;
            targetConfig = IConfig.loadConfig(plugin, "lang", DEFAULT_LANGUAGE);
        }
        
        if (targetConfig == null) {
            plugin.getServer().getConsoleSender().sendMessage(
                "§c[ChestShop] 语言文件全部加载失败，使用空配置"
            );
            // An empty but non-null config makes lookups log each missing key and return
            // "[Missing: ...]" markers rather than "[LangError]".
            langConfig = new YamlConfiguration();
            return;
        }
        
        this.langConfig = targetConfig;
        
        // Builds the defaults chain user file, then bundled same language, then bundled English.
        // For zh_cn, a key absent from the data-folder file is read from the bundled zh_cn.yml and
        // then from en_us.yml. For en_us, or a code with no bundled file, bundled English is the
        // only layer. A failure here is logged, and the loaded file stays in use without defaults.
        try {
            FileConfiguration english = loadBundled(DEFAULT_LANGUAGE);
            FileConfiguration same = DEFAULT_LANGUAGE.equals(currentLanguage) ? null : loadBundled(currentLanguage);
            if (same != null) {
                if (english != null) same.setDefaults(english);
                langConfig.setDefaults(same);
            } else if (english != null) {
                langConfig.setDefaults(english);
            }
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(
                "§e[ChestShop] 加载默认语言 fallback 失败：" + e.getMessage()
            );
        }
    }
    
    /** Load a bundled language resource (for defaults). */
    private FileConfiguration loadBundled(String langCode) throws java.io.IOException {
        // Reads from the plugin jar, not the data folder, so the defaults always reflect the
        // shipped text. The reader's try-with-resources also closes the stream.
        InputStream stream = plugin.getResource("lang/" + langCode + ".yml");
        if (stream == null) return null;
        try (java.io.InputStreamReader reader = new java.io.InputStreamReader(stream, java.nio.charset.StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        }
    }
    
    /** Ensure all language files exist. */
    private void ensureAllLanguageFiles() {
        // Only absent files are copied, so a user's edits to existing language files survive
        // unless a version change rewrites them.
        IConfig.createDir(plugin, "lang");
        
        for (String langCode : SUPPORTED_LANGUAGES) {
            String fileName = langCode + ".yml";
            if (!new File(plugin.getDataFolder(), "lang/" + fileName).exists()) {
                IConfig.createResource(plugin, "lang", fileName, false);
            }
        }
    }
    
    /** Auto-detect system language. */
    private String detectSystemLanguage() {
        // Example: locale zh_CN gives "zh_cn", which is returned if lang/zh_cn.yml exists. The
        // locale "en" with an empty country gives "en_", which matches no file, so the variants
        // en_en, en_cn, en_us and en_gb are tried in that order. Only files on disk count, which
        // is why ensureAllLanguageFiles runs before this.
        Locale systemLocale = Locale.getDefault();
        String language = systemLocale.getLanguage().toLowerCase();
        String country = systemLocale.getCountry().toLowerCase();
        String langCode = language + "_" + country;
        
        File langFile = new File(plugin.getDataFolder(), "lang/" + langCode + ".yml");
        if (langFile.exists()) {
            return langCode;
        }
        
        String[] variants = {
            language + "_" + language,
            language + "_cn",
            language + "_us",
            language + "_gb"
        };
        
        for (String variant : variants) {
            File variantFile = new File(plugin.getDataFolder(), "lang/" + variant + ".yml");
            if (variantFile.exists()) {
                return variant;
            }
        }
        
        // No matching file was found, so the method settles on the default, which
        // ensureAllLanguageFiles has just made sure exists.
        return DEFAULT_LANGUAGE;
    }
    
    /** Handle config version (overwrite on major version change). */
    private void handleConfigVersion() {
        // Example: plugin "2.1.0" against ConfigVersion "1.4" gives majors 2 and 1, which differ,
        // so the files are overwritten. A missing ConfigVersion becomes -1 and also forces an
        // overwrite whenever the plugin's major parses. If both are unparsable, -1 equals -1 and
        // the files are kept.
        String pluginVersion = plugin.getDescription().getVersion();
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        boolean forceOverwrite = false;
        
        if (configFile.exists()) {
            YamlConfiguration existing = YamlConfiguration.loadConfiguration(configFile);
            String configVersion = existing.getString("ConfigVersion", "");
            
            int pluginMajor = extractMajorVersion(pluginVersion);
            int configMajor = extractMajorVersion(configVersion);
            
            if (pluginMajor != configMajor) {
                forceOverwrite = true;
                plugin.getServer().getConsoleSender().sendMessage(
                    "§e[ChestShop] 主版本号变化（" + configVersion + " → " + pluginVersion + "），覆盖配置文件"
                );
            }
        } else {
            // On first run there is no config.yml, so every language file is written as well.
            forceOverwrite = true;
        }
        
        IConfig.createResource(plugin, "", "config.yml", forceOverwrite);
        // getConfig keeps config.yml as first loaded, so the "Language" key is read afresh.
        plugin.reloadConfig();
        
        if (forceOverwrite) {
            IConfig.createDir(plugin, "lang");
            for (String langCode : SUPPORTED_LANGUAGES) {
                // Rewritten with the overwrite flag set, so user edits to the supported language
                // files are replaced on a major version change.
                IConfig.createResource(plugin, "lang", langCode + ".yml", true);
            }
            plugin.getServer().getConsoleSender().sendMessage(
                "§a[ChestShop] 配置文件已更新到新版本"
            );
        }
    }
    
    /** Extract major version number. */
    private int extractMajorVersion(String version) {
        // Takes the text before the first dot. "3.0.2" gives 3, while "v3", null or empty input
        // gives -1.
        if (version == null || version.isEmpty()) return -1;
        try {
            return Integer.parseInt(version.split("\\.")[0].trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    
    /** Get message string. */
    public String getMessage(String path) {
        if (langConfig == null) {
            return "§c[LangError] " + path;
        }
        
        // getString also consults the defaults chain set in loadLanguage, so null means the key is
        // missing from every layer.
        String msg = langConfig.getString(path);
        if (msg == null) {
            plugin.getServer().getConsoleSender().sendMessage(
                "§e[ChestShop] 缺少语言键：§7" + path
            );
            return "§c[Missing: " + path + "]";
        }
        
        return msg;
    }
    
    /** Get message string list. */
    public List<String> getMessageList(String path) {
        if (langConfig == null) {
            return Collections.singletonList("§c[LangError] " + path);
        }
        
        // A missing path and a present but empty list both give an empty list here, and both are
        // reported as missing.
        List<String> list = langConfig.getStringList(path);
        if (list.isEmpty()) {
            plugin.getServer().getConsoleSender().sendMessage(
                "§e[ChestShop] 缺少语言键列表：§7" + path
            );
            return Collections.singletonList("§c[Missing: " + path + "]");
        }
        
        return list;
    }
    /** List message with placeholders. */
    public List<String> getMessageList(String path, java.util.Map<String, String> placeholders) {
        java.util.List<String> lines = getMessageList(path);
        // With no placeholders, the list from getMessageList is returned as is, without copying.
        if (placeholders == null || placeholders.isEmpty()) return lines;
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String line : lines) {
            for (java.util.Map.Entry<String, String> e : placeholders.entrySet()) {
                // Entries are applied in map iteration order, and each line goes through every
                // entry, so a value that itself contains {other} may be replaced by a later entry.
                line = line.replace("{" + e.getKey() + "}", e.getValue());
            }
            out.add(line);
        }
        return out;
    }
    
    /** Get message with placeholders. */
    public String getMessage(String path, java.util.Map<String, String> placeholders) {
        String msg = getMessage(path);
        // getMessage never returns null, so only the map needs a null check.
        if (placeholders != null) {
            for (java.util.Map.Entry<String, String> entry : placeholders.entrySet()) {
                msg = msg.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }
        return msg;
    }
    
    /** Get message with single placeholder. */
    public String getMessage(String path, String key, String value) {
        // With three strings, Java overload resolution picks this method over the varargs one.
        return getMessage(path).replace("{" + key + "}", value);
    }
    
    /** Get message with variable placeholders (key, value, key, value...). */
    public String getMessage(String path, String... kv) {
        // Arguments are read as pairs. ("p", "item", "Dirt", "price", "5") replaces {item} with
        // Dirt and {price} with 5. A trailing unpaired key is ignored, and a repeated key keeps
        // its last value. LinkedHashMap preserves the pair order used for replacement.
        if (kv == null || kv.length == 0) return getMessage(path);
        java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return getMessage(path, map);
    }
    
    public String getCurrentLanguage() {
        return currentLanguage;
    }
    
    /**
     * Returns the loaded file with its defaults chain attached, or null before loadLanguage.
     */
    public FileConfiguration getConfig() {
        return langConfig;
    }
}
