// Stand-in of the host's API for this project: not the real host.
package net.minecraft.client;

/** One option's current value. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() { return value; }

    public void set(T value) { this.value = value; }
}
