// Stand-in of the host's API for this project: not the real host.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.Identifier;

/** Reads a resource from the class path, under assets/namespace/path. */
public class ResourceManager {
    public InputStream open(Identifier id) throws IOException {
        String path = "/assets/" + id.getNamespace() + "/" + id.getPath();
        InputStream in = ResourceManager.class.getResourceAsStream(path);
        if (in == null) throw new FileNotFoundException(path);
        return in;
    }

    public BufferedReader openAsReader(Identifier id) throws IOException {
        return new BufferedReader(new InputStreamReader(open(id), StandardCharsets.UTF_8));
    }
}
