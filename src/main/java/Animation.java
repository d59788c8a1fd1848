/*
 * A sprite: one image holding several animations, one strip each, laid out from top to bottom.
 * readAnimation in ResourceLoader fills it: init with the image and two bytes (how many cells the
 * image's strips are wide and how many strips it holds), then addAnimation for each animation (its cell
 * width and height, the cell its frames start at, its frame count, and the milliseconds that one
 * frame lasts, 0 for a still). setAnimation chooses the animation; it then plays by the clock, looping
 * or stopping at its last frame, or is stepped with nextFrame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Animation
{
        private Image image = null;
        private int count = 0;
        private int[] widths = null;
        private int[] heights = null;
        private int[] firstCells = null;
        private int[] frameCounts = null;
        private long[] delays = null;
        private int[] tops = null;

        private int current = 0;
        private int position = 0;
        private long startTime = 0L;
        private boolean looping = true;
        private boolean stopped = false;

        public final boolean init(String path, int columns, int rows)
        {
                this.image = ResourceLoader.loadImage(path);
                int capacity = Math.max(rows, 1);
                this.widths = new int[capacity];
                this.heights = new int[capacity];
                this.firstCells = new int[capacity];
                this.frameCounts = new int[capacity];
                this.delays = new long[capacity];
                this.tops = new int[capacity];
                this.count = 0;
                return this.image != null;
        }

        public final boolean addAnimation(int width, int height, int firstCell, int frames, long delay)
        {
                if (this.count == this.widths.length)
                {
                        this.widths = grow(this.widths);
                        this.heights = grow(this.heights);
                        this.firstCells = grow(this.firstCells);
                        this.frameCounts = grow(this.frameCounts);
                        this.tops = grow(this.tops);
                        long[] longer = new long[this.delays.length * 2];
                        System.arraycopy(this.delays, 0, longer, 0, this.delays.length);
                        this.delays = longer;
                }
                if (width <= 0 || height <= 0 || frames <= 0)
                {
                        return false;
                }
                this.widths[this.count] = width;
                this.heights[this.count] = height;
                this.firstCells[this.count] = firstCell;
                this.frameCounts[this.count] = frames;
                this.delays[this.count] = delay;
                this.tops[this.count] = this.count == 0 ? 0 : this.tops[this.count - 1] + this.heights[this.count - 1];
                this.count++;
                return true;
        }

        private static int[] grow(int[] values)
        {
                int[] longer = new int[values.length * 2];
                System.arraycopy(values, 0, longer, 0, values.length);
                return longer;
        }

        /** The descriptor's transparency flag: the image is drawn as it is, with its own alpha, either way. */
        public final void setTransparency(boolean transparent)
        {
        }

        public final void release()
        {
                this.image = null;
        }

        /** Chooses animation index and plays it once from its first frame now. */
        public final void setAnimation(int index)
        {
                this.setAnimationState(index, 0, System.currentTimeMillis(), false);
        }

        /** Restores what getAnimation, getFrame, getFrameTime and isLooping gave. */
        public final void setAnimationState(int index, int frame, long time, boolean loop)
        {
                this.current = (index < 0 || index >= this.count) ? 0 : index;
                this.position = frame;
                this.startTime = time;
                this.looping = loop;
                this.stopped = false;
        }

        /** Play mode 1 holds the animation on the frame it shows; any other mode lets it play. */
        public final void setMode(int mode)
        {
                this.position = this.getFrame();
                this.startTime = System.currentTimeMillis();
                this.stopped = mode == 1;
        }

        public final int getAnimation()
        {
                return this.current;
        }

        /** The frame within the animation: by the clock when it is timed, else the stepped one. */
        public final int getFrame()
        {
                int frames = this.getFrameCount(this.current);
                long frame = this.position + (this.stopped ? 0L : this.clockFrames(System.currentTimeMillis()));
                if (frame >= frames)
                {
                        frame = this.looping ? frame % frames : frames - 1;
                }
                return frame < 0 ? 0 : (int) frame;
        }

        public final long getFrameTime()
        {
                return this.startTime;
        }

        public final boolean isLooping()
        {
                return this.looping;
        }

        /** Whether a non-looping animation has shown its last frame for its full time. */
        public final boolean isFinished()
        {
                if (this.looping)
                {
                        return false;
                }
                int frames = this.getFrameCount(this.current);
                if (this.getFrameDelay() <= 0)
                {
                        return this.position >= frames - 1;
                }
                return this.position + this.clockFrames(System.currentTimeMillis()) >= frames;
        }

        /** How many frames the clock has moved a timed animation on since it started; 0 for a still one. */
        private long clockFrames(long now)
        {
                long delay = this.getFrameDelay();
                return delay > 0 ? Math.max(0L, now - this.startTime) / delay : 0L;
        }

        /**
         * Moves the animation on: a timed one by its clock, a still one by one frame. True when it
         * has gone past its last frame, and it then starts again from its first.
         */
        public final boolean nextFrame()
        {
                if (this.stopped)
                {
                        return false;
                }
                int frames = this.getFrameCount(this.current);
                long now = System.currentTimeMillis();
                long frame = this.position + this.clockFrames(now);
                if (this.getFrameDelay() <= 0)
                {
                        frame = ++this.position;
                }
                if (frame >= frames)
                {
                        this.position = 0;
                        this.startTime = now;
                        return true;
                }
                return false;
        }

        /** How many animations the sprite holds. */
        public final int getAnimationCount()
        {
                return this.count;
        }

        public final int getFrameCount(int index)
        {
                return (index < 0 || index >= this.count) ? 1 : this.frameCounts[index];
        }

        public final void setFrameCount(int frames)
        {
                if (this.current < this.count && frames > 0)
                {
                        this.frameCounts[this.current] = frames;
                }
        }

        public final int getFrameDelay()
        {
                return this.current < this.count ? (int) this.delays[this.current] : 0;
        }

        /** The width of the current animation's frames. */
        public final int getWidth()
        {
                return this.current < this.count ? this.widths[this.current] : 0;
        }

        /** The height of the current animation's frames. */
        public final int getHeight()
        {
                return this.current < this.count ? this.heights[this.current] : 0;
        }

        /** Draws the current frame with its top left corner at x, y. */
        public final void draw(Graphics g, int x, int y)
        {
                this.paintTransformed(g, x, y, Sprite.TRANS_NONE);
        }

        /** Draws the current frame at x, y, turned or mirrored by one of Sprite's TRANS values. */
        public final void paintTransformed(Graphics g, int x, int y, int transform)
        {
                if (g == null || this.image == null || this.count == 0)
                {
                        return;
                }
                int width = this.getWidth();
                int height = this.getHeight();
                int cell = this.firstCells[this.current] + this.getFrame();
                int perRow = Math.max(1, this.image.getWidth() / width);
                int sourceX = (cell % perRow) * width;
                int sourceY = this.tops[this.current] + (cell / perRow) * height;
                if (sourceX < 0 || sourceY < 0 || sourceX + width > this.image.getWidth() || sourceY + height > this.image.getHeight())
                {
                        sourceX = 0;
                        sourceY = 0;
                        width = Math.min(width, this.image.getWidth());
                        height = Math.min(height, this.image.getHeight());
                }
                g.drawRegion(this.image, sourceX, sourceY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
}
