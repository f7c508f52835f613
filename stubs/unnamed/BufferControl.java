/* Stand-in for the media player library that ExoPlayerService imports (its load control: built and passed on, nothing of it is called). */
package unnamed;

public class BufferControl {
}
