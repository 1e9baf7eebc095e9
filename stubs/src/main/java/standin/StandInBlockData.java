// Stand-in for the server's block data (not the real thing): a material and its ordered "key=value" properties.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class StandInBlockData implements BlockData {
    private final Material material;
    private LinkedHashMap<String, String> props = new LinkedHashMap<>();

    /** @param data properties like "facing=north,type=left", or null for none. */
    public StandInBlockData(Material material, String data) {
        this.material = material;
        if (data == null) return;
        String s = data.trim();
        if (s.startsWith("[") && s.endsWith("]")) s = s.substring(1, s.length() - 1);
        for (String part : s.split(",")) {
            int eq = part.indexOf('=');
            // Parts without a key before '=' are skipped and keys are never checked against the
            // material, while the server rejects unknown properties with IllegalArgumentException.
            if (eq > 0) props.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
    }

    public String get(String key) { return props.get(key); }

    @Override public Material getMaterial() { return material; }
    @Override public String getAsString() {
        StringBuilder sb = new StringBuilder(material.getKey().toString());
        if (!props.isEmpty()) {
            sb.append('[');
            props.forEach((k, v) -> sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(k).append('=').append(v));
            sb.append(']');
        }
        return sb.toString();
    }
    @Override public StandInBlockData clone() {
        try {
            StandInBlockData d = (StandInBlockData) super.clone();
            d.props = new LinkedHashMap<>(props);
            return d;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public boolean equals(Object o) { return o instanceof StandInBlockData d && d.material == material && d.props.equals(props); }
    @Override public int hashCode() { return Objects.hash(material, props); }
    @Override public String toString() { return getAsString(); }
}
