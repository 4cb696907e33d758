/* Stand-in for the embedded system kernel model's Trigger: what makes a frame, signal or function call happen. */
package embedded.system.kernel.m2;

public abstract class Trigger {
}
