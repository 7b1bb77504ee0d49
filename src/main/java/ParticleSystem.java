/*
 * Draws a field of falling vertical colored bars whose widths grow and shrink as they fall.
 * createParticles must run before any drawing call, since drawing walks the particle array it
 * builds. Each frame the system draws a bar and then moves it, so what appears is the bar's state
 * from the previous update. A bar that passes the bottom either wraps back to the top or is marked
 * done and dropped from the array, which leaves a null slot that later frames skip.
 */
import javax.microedition.lcdui.Graphics;

public class ParticleSystem {

    public ParticleSystem(GameCanvas game) {
        this.game = game;
    }

    public void createParticles() {
        this.particles = new Particle[this.count];
        for (int i = 0; i < this.count; i++) {
            this.particles[i] = new Particle();
            // Columns and start heights are random within the game area, speed is 2 to 4 pixels
            // per frame, and starting width is 0 to 4.
            this.particles[i].init(this.game.nextRandom(this.game.width), this.game.nextRandom(this.game.height),
                    this.colors[this.game.nextRandom(this.colors.length)],
                    /*speed*/ this.game.nextRandom(3) + 2,
                    this.game.nextRandom(5)/*width*/, this.game.height);
        }
    }

    public void draw(Graphics g) {
        updateAndDraw(g, false);
    }

    public void updateAndDraw(Graphics g, boolean reset) {
        for (int i = 0; i < this.count; i++) {
            if (this.particles[i] != null) {
                this.particles[i].draw(g);
                this.particles[i].update(reset);
                if (this.particles[i].done) {
                    // Clearing the slot is the only removal; count stays the same, so later loops
                    // must keep the null check.
                    this.particles[i] = null;
                }
            }
        }
    }

    private class Particle {

        public Particle() {
        }

        public void init(int column, int startY, int color, int speed, int width, int bottom) {
            this.column = column;
            // Starts the bar at startY minus bottom, above its range, so bars enter from the top at
            // staggered heights.
            this.y = startY - bottom;
            this.color = color;

            this.maxWidth = 5;
            this.minWidth = 1;
            this.height = 7;

            // Bars in even columns begin by narrowing and odd ones by widening, so neighbouring
            // bars pulse out of step.
            this.shrinking = ((column % 2) == 0);
            this.velocity = speed;
            this.limit = bottom;
            this.m_acc = 0;
            this.widthStep = 1;

            this.width = width;
            this.done = false;
        }

        public void update(boolean reset) {
            if (this.y > this.limit) {
                return;
            }
            this.m_acc++;
            this.m_acc = 0;

            if (this.shrinking) {
                this.width -= this.widthStep;
                if (this.width < this.minWidth) {
                    this.width = this.minWidth;
                    this.shrinking = !this.shrinking;
                }
            } else {
                this.width += this.widthStep;
                if (this.width > this.maxWidth) {
                    this.width = this.maxWidth;
                    this.shrinking = !this.shrinking;
                }
            }

            // Keeps the bar centred on its column as the width changes; width 5 gives x = column -
            // 2.
            this.x = this.column - (this.width >> 1);
            this.y += this.velocity;

            if (this.y > this.limit) {
                if (reset) {
                    // With reset, the bar moves to -height (-7), just above the top edge, and
                    // falls again; without it the bar is never drawn again.
                    this.y = -this.height;
                } else {
                    this.done = true;
                }
            }
        }

        public void draw(Graphics g) {
            if (this.y > this.limit) {
                return;
            }
            // The clip is set to this bar's rectangle and is not restored, so the Graphics keeps
            // that clip after drawing.
            g.setClip(this.x, this.y, this.width, this.height);

            g.setColor(this.color);
            g.fillRect(this.x, this.y, this.width, this.height);
        }
        public boolean done;
        private int gap = 2, column, maxWidth, minWidth, width, x, y, height, velocity, widthStep, m_acc, limit, color;
        private boolean shrinking;
    }
    private int count = 60;
    Particle particles[];
    private static final int colors[] = {0xffffff, 0xffe311, 0xfec605, 0xff8705, 0xbf150a};
    GameCanvas game;
}
