package embedded.system.kernel.m2;

/* Stand-in for the ESK kernel model's Trigger: what makes a frame, signal or function call happen. */
public abstract class Trigger {
}
