/* Stand-in for the Bukkit API, written for this project: YamlConfiguration (SnakeYAML based, keeps comments). */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration read from and written to YAML, keeping the comment lines above each key.
 */
public class YamlConfiguration extends ConfigurationSection {

    /** Gives access to SnakeYAML's construction of a single node. */
    private static final class ValueConstructor extends SafeConstructor {
        ValueConstructor(LoaderOptions options) {
            super(options);
        }

        Object construct(Node node) {
            return constructObject(node);
        }
    }

    public YamlConfiguration() {
    }

    /** Replaces the content with the file's (UTF-8); a missing file throws FileNotFoundException. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    /** Replaces the content and comments with what the text holds; the reader is closed after. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        LoaderOptions options = new LoaderOptions();
        options.setProcessComments(true);
        ValueConstructor constructor = new ValueConstructor(options);
        Yaml yaml = new Yaml(constructor, new Representer(new DumperOptions()), new DumperOptions(), options);
        clear();
        try (reader) {
            Node node = yaml.compose(reader);
            if (node == null) {
                return;
            }
            if (!(node instanceof MappingNode mapping)) {
                throw new InvalidConfigurationException("Top level is not a Map.");
            }
            read(this, mapping, constructor);
        } catch (YAMLException e) {
            clear();
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
    }

    private static void read(ConfigurationSection section, MappingNode mapping, ValueConstructor constructor) {
        for (NodeTuple tuple : mapping.getValue()) {
            Node keyNode = tuple.getKeyNode();
            String key = keyNode instanceof ScalarNode scalar
                    ? scalar.getValue() : String.valueOf(constructor.construct(keyNode));
            Node valueNode = tuple.getValueNode();
            if (valueNode instanceof MappingNode child) {
                section.set(key, new LinkedHashMap<>());
                read(section.getConfigurationSection(key), child, constructor);
            } else {
                section.set(key, constructor.construct(valueNode));
            }
            // Only the block comments above a key are kept. End-of-line comments are dropped,
            // unlike Bukkit, whose configurations also keep inline comments.
            List<CommentLine> blockComments = keyNode.getBlockComments();
            if (blockComments != null && !blockComments.isEmpty()) {
                List<String> lines = new ArrayList<>();
                for (CommentLine line : blockComments) {
                    lines.add(line.getCommentType() == CommentType.BLANK_LINE ? null : line.getValue());
                }
                section.setComments(key, lines);
            }
        }
    }

    /** Writes the configuration as UTF-8 YAML, creating parent folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setSplitLines(false);
        options.setProcessComments(true);
        LoaderOptions loaderOptions = new LoaderOptions();
        Representer representer = new Representer(options);
        // Plain SnakeYAML construction and representation. Bukkit writes and reads serializable
        // objects such as item stacks under a "==" type key, but this stub has no such support.
        Yaml yaml = new Yaml(new SafeConstructor(loaderOptions), representer, options, loaderOptions);
        MappingNode node = (MappingNode) representer.represent(toMap(this));
        addComments(this, node);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            yaml.serialize(node, writer);
        }
    }

    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            Object value = entry.getValue();
            map.put(entry.getKey(), value instanceof ConfigurationSection child ? toMap(child) : value);
        }
        return map;
    }

    private static void addComments(ConfigurationSection section, MappingNode mapping) {
        for (NodeTuple tuple : mapping.getValue()) {
            String key = ((ScalarNode) tuple.getKeyNode()).getValue();
            List<String> lines = section.getComments(key);
            if (!lines.isEmpty()) {
                List<CommentLine> comments = new ArrayList<>();
                for (String line : lines) {
                    comments.add(line == null
                            ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                            : new CommentLine(null, null, line, CommentType.BLOCK));
                }
                tuple.getKeyNode().setBlockComments(comments);
            }
            ConfigurationSection child = section.getConfigurationSection(key);
            if (child != null && tuple.getValueNode() instanceof MappingNode childMapping) {
                addComments(child, childMapping);
            }
        }
    }

    /** Loads the file; a failure is logged (a missing file silently) and the config returned as is. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException e) {
            // a missing file gives an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            // Logs at warning level, where Bukkit logs load failures at severe level.
            Logger.getLogger("Minecraft").warning("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    /** Loads the text; a failure is logged and the config returned as is. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").warning("Cannot load configuration: " + e.getMessage());
        }
        return config;
    }
}
