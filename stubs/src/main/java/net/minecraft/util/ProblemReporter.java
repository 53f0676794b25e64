// Stand-in of the host's API for this project: not the real host.
package net.minecraft.util;

/** Receives problems met while reading or writing saved data. */
public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
    };
}
