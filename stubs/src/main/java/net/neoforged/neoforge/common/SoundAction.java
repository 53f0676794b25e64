// Stand-in of the host's API for this project: not the real host.
package net.neoforged.neoforge.common;

/** A moment a fluid type plays a sound for (filling a bucket, emptying one...). */
public record SoundAction(String name) {
}
