package com.example.forcedmulticore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.ConsoleServer;

/**
 * Starts the README's console example in a JVM of its own, as a user would, and returns what it
 * printed.
 */
final class Console {
    static final String MAIN = ConsoleServer.class.getName();

    private Console() {
    }

    static Path configFile(final Path gameFolder) {
        return gameFolder.resolve("run/config/forcedmulticore-common.toml");
    }

    /**
     * Writes the config file first when config is not null, then runs java with the command
     * (JVM options, MAIN and its argument) and the console lines.
     */
    static String run(final Path gameFolder, final String config, final List<String> lines, final String... command) throws Exception {
        if (config != null) {
            Files.createDirectories(configFile(gameFolder).getParent());
            Files.writeString(configFile(gameFolder), config);
        }

        final List<String> java = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path")));
        java.addAll(command.length == 0 ? List.of(MAIN) : List.of(command));
        final Process process = new ProcessBuilder(java).directory(gameFolder.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().write(String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new AssertionError("The console example failed:\n" + output);
        }
        return output;
    }
}
