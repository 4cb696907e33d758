/* Stand-in for the synoptic kit's visual item: what a wave form shows (here, chronograms). */
package elorn.synoptic.models;

public interface VisualItem {
}
