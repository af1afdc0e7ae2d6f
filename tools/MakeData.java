/*
 * MakeData: writes every run-time resource of the game into src/main/resources/.
 *
 *   cd /work/main && java tools/MakeData.java
 *
 * JDK 17 single-file program; it needs only the JDK (java.awt draws the font strips). The files it
 * writes are committed, so the game needs this program neither to build nor to run. Every image is
 * a placeholder of one flat colour, except the three font strips, which hold real glyphs drawn with
 * a standard font. Byte layouts follow the readers: GMIDlet (loadImage, loadImageFrames,
 * readStringArray, loadFont, loadPalette, loadSounds), GameScreen.run(), Sprite.readFrames and
 * readSprite, Unit2.loadUnitTypes and readSprite, GameLevel.loadLevel and TileMap.loadMap. All
 * numbers are big-endian (DataOutputStream).
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;

public class MakeData {
    static final Path OUT = Path.of("src/main/resources");

    /** A byte buffer with short-hand writers. */
    static class W extends DataOutputStream {
        W() { super(new ByteArrayOutputStream()); }
        W b(int... v) throws IOException { for (int x : v) writeByte(x); return this; }
        W s(int... v) throws IOException { for (int x : v) writeShort(x); return this; }
        W i(int... v) throws IOException { for (int x : v) writeInt(x); return this; }
        W u(String... v) throws IOException { for (String x : v) writeUTF(x); return this; }
        W a(byte[] d) throws IOException { write(d); return this; }
        byte[] get() { return ((ByteArrayOutputStream) out).toByteArray(); }
    }

    static void save(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
        System.out.printf("%-14s %6d bytes%n", name, data.length);
    }

    // ---------------------------------------------------------------- images

    /** A w x h PNG of one colour: palette type with one entry, alpha < 255 adds a tRNS chunk. */
    static byte[] png(int w, int h, int rgb, int alpha) throws IOException {
        W p = new W();
        p.b(0x89, 'P', 'N', 'G', 13, 10, 26, 10);
        chunk(p, "IHDR", new W().i(w, h).b(8, 3, 0, 0, 0).get());
        chunk(p, "PLTE", new W().b(rgb >> 16, rgb >> 8, rgb).get());
        if (alpha < 255) chunk(p, "tRNS", new W().b(alpha).get());
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(new byte[h * (w + 1)]); // filter 0 and palette index 0 on every row
        }
        chunk(p, "IDAT", z.toByteArray());
        chunk(p, "IEND", new byte[0]);
        return p.get();
    }

    static byte[] png(int w, int h, int rgb) throws IOException { return png(w, h, rgb, 255); }

    static void chunk(W p, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        p.i(data.length).a(type.getBytes()).a(data).i((int) crc.getValue());
    }

    /** IMG record (GMIDlet.loadImage with flag true): skip byte, short length, PNG; null = empty. */
    static void img(W o, byte[] png) throws IOException {
        if (png == null) o.b(0).s(0);
        else o.b(0).s(png.length).a(png);
    }

    /**
     * FRM record (GMIDlet.loadImageFrames): header (2 = several frames), short length, base PNG,
     * then for several frames a short frame count and per later frame the bytes in which it differs
     * from the base: a count (unsigned byte, 0 = short follows) and (short offset, byte value).
     */
    static byte[] frm(byte[]... frames) throws IOException {
        W o = new W();
        o.b(frames.length > 1 ? 2 : 0).s(frames[0].length).a(frames[0]);
        if (frames.length > 1) {
            o.s(frames.length);
            for (int k = 1; k < frames.length; k++) {
                W d = new W();
                int n = 0;
                for (int i = 0; i < frames[0].length; i++)
                    if (frames[k][i] != frames[0][i]) { d.s(i).b(frames[k][i]); n++; }
                if (n > 0 && n < 256) o.b(n); else o.b(0).s(n);
                o.a(d.get());
            }
        }
        return o.get();
    }

    // ---------------------------------------------------------------- fonts

    static final String SYMBOLS = "0123456789.,:;!?'\"-+*/#()%&=<>";
    static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" + SYMBOLS;

    /**
     * One font of /font: a strip of glyphs A-Z, a-z, the symbols, then 5 blank accent cells, drawn
     * with a java.awt font; directive 1 gives every glyph's width, directive 2 the spacing.
     */
    static void font(W o, Font f, int rgb) throws IOException {
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(f);
        int[] wd = new int[GLYPHS.length() + 5];
        int total = 0;
        for (int i = 0; i < wd.length; i++) {
            wd[i] = i < GLYPHS.length() ? fm.charWidth(GLYPHS.charAt(i)) : 3;
            total += wd[i];
        }
        BufferedImage strip = new BufferedImage(total, fm.getAscent() + fm.getDescent(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        g.setFont(f);
        g.setColor(new Color(rgb));
        for (int i = 0, x = 0; i < GLYPHS.length(); x += wd[i++])
            g.drawString(GLYPHS.substring(i, i + 1), x, fm.getAscent());
        ByteArrayOutputStream pngOut = new ByteArrayOutputStream();
        ImageIO.write(strip, "png", pngOut);
        byte[] p = pngOut.toByteArray();
        o.s(p.length).a(p).u(SYMBOLS).s(2).b(1).s(wd.length).b(wd).b(2, 1);
    }

    // ---------------------------------------------------------------- sprites

    /**
     * SPRDEF (Sprite.readFrames). part = {kind, left, top, right, bottom, then (x, y, palette) per
     * entry}; anim = {type, loopLimit, endFlags, then the step shorts}. Type 4 steps are (ticks,
     * variant).
     */
    static void sprite(W o, int[][] parts, int[][] anims) throws IOException {
        o.s(parts.length);
        for (int[] p : parts) {
            o.s((p.length - 5) / 3).b(p[0], p[1], p[2], p[3], p[4]);
            for (int e = 5; e < p.length; e += 3) o.b(p[e], p[e + 1]).s(p[e + 2]);
        }
        o.s(anims.length);
        for (int[] a : anims) {
            o.s((a.length - 3) / (a[0] == 4 ? 2 : 4)).b(a[0], a[1], a[2]);
            for (int k = 3; k < a.length; k++) o.s(a[k]);
        }
    }

    static int[] cat(int[] a, int... b) {
        int[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * A unit template: part 0 stands, parts 1-5 fire towards mapped directions 0-4 (body plus a
     * muzzle flash, palette 9), part 6 lies dead. Animations 0-4 walk/stand (loop), 5-9 and 10-14
     * fire (one pass, end flag 8 resolves the shot), 15 dies (one pass, flag 8 counts the death).
     */
    static void unit(W o, int[] box, int[] body, int[] dead, int[] muzzle) throws IOException {
        int[][] parts = new int[7][];
        parts[0] = cat(box, body);
        for (int d = 0; d < 5; d++) parts[1 + d] = cat(cat(box, body), muzzle[2 * d], muzzle[2 * d + 1], 9);
        parts[6] = cat(box, dead);
        int[][] anims = new int[16][];
        for (int k = 0; k < 5; k++) anims[k] = new int[] {4, 0, 0, 3, 0};
        for (int k = 5; k < 15; k++) anims[k] = new int[] {4, 1, 8, 2, 1 + k % 5, 2, 0};
        anims[15] = new int[] {4, 1, 8, 6, 6};
        sprite(o, parts, anims);
    }

    // ---------------------------------------------------------------- texts

    /** STRARR (GMIDlet.readStringArray); every character must be one the fonts draw. */
    static void strings(W o, String... v) throws IOException {
        for (String s : v)
            for (char c : s.toCharArray())
                if (c != ' ' && c != '\n' && GLYPHS.indexOf(c) < 0)
                    throw new IllegalArgumentException("no glyph for '" + c + "' in: " + s);
        o.s(v.length).u(v);
    }

    static String[] split(String s) { return s.split("\\|", -1); }

    /** /text__<code>.txt: texts, levelTexts, menuTexts, hintTexts, help, about. */
    static byte[] textFile(String[] texts, String[] levels, String[] labels, String[] hints, String help, String about) throws IOException {
        if (texts.length != 48) throw new IllegalStateException("texts: " + texts.length);
        W o = new W();
        strings(o, texts);
        strings(o, levels);
        strings(o, labels);
        strings(o, hints);
        strings(o, help);
        strings(o, about);
        return o.get();
    }

    // ---------------------------------------------------------------- levels

    // unit types: cooldown x100 ms, range, spread, damage, aim cone (1/256 turn), class, hit radius
    static final int[] RIFLE = {5, 100, 1, 25, 32, 0, 2}, ENEMY_RIFLE = {20, 100, 1, 20, 32, 0, 2},
            CANNON = {8, 130, 1, 40, 40, 0, 2}, GRENADE = {1, 60, 1, 60, 32, 3, 24};
    // templates in /spr
    static final int T_FRIEND = 0, T_ENEMY = 1, T_MEDIC = 2, T_JEEP = 3;

    /** Level head: scripts, ignored byte, formation tables, options, unit types. */
    static W level(int[][] scripts, int[] options, int[]... types) throws IOException {
        W o = new W();
        o.s(scripts.length);
        for (int[] sc : scripts) o.s(sc.length * 2).s(sc); // [5] passes, [6] start mode, commands
        o.b(0);
        // on-foot formation: per facing row (0-1, 2-3, 4-5, 6-7) five (dx, dy) slots behind the leader
        o.s(40).b(-16, 16, 16, 16, 0, 28, -24, 28, 24, 28,
                  -16, -12, -16, 12, -28, 0, -28, -22, -28, 22,
                  16, -16, -16, -16, 0, -28, 24, -28, -24, -28,
                  16, 12, 16, -12, 28, 0, 28, 22, 28, -22);
        o.s(0); // vehicle formation: never selected
        o.s(options.length / 2).b(options);
        o.s(types.length);
        for (int[] t : types) o.s(8).b(1, t[0]).b(3).s(t[1]).b(4, t[2], 5, t[3], 6, t[4], 7, t[5], 8, t[6], 9, 0);
        return o;
    }

    /**
     * A unit record (Unit2.readSprite, then Sprite.readSprite). Friends get layer 0 (a death is
     * final), pathData, flags2 and their HUD icons; enemies health, ammo and flags2. ammo has one
     * entry per unit type of the level. node >= 0 (tag 4) starts the unit on that waypoint of the
     * /b map, from where it walks the waypoint links at speed; -1 keeps it at x, y (then give an
     * enemy speed 0, or it walks off in its facing).
     */
    static void unit(W o, boolean friend, int tpl, int x, int y, int dir, int speed, int node, int hp, int flags2, int icon, int... ammo) throws IOException {
        o.s((friend ? 6 : 3) + (node >= 0 ? 1 : 0));
        if (friend) o.b(0, 0);
        if (node >= 0) o.b(4).s(node);
        o.b(11, hp).b(17).s(ammo.length).b(ammo).b(16).s(flags2);
        if (friend) o.b(15).s(32).a(new byte[32]).b(18).s(5).b(0, icon, 5 + (icon > 3 ? 1 : 0), 0, 0);
        o.b(tpl).s(4).b(1).s(x).b(2).s(y).b(10, dir, 8, speed);
    }

    /**
     * A /b map: w x h tiles all of type 1 (sheet cell 1, no collision), no blocks, no recruit
     * paths. nodes: the waypoints {x, y, linked node...} that units with a start node walk; weight
     * 50 lets a unit pick a link half at random, half toward its target.
     */
    static byte[] map(int w, int h, int[]... nodes) throws IOException {
        byte[] tiles = new byte[w * h];
        java.util.Arrays.fill(tiles, (byte) 1);
        W o = new W().s(w, h).a(tiles).b(1).s(1).b(0, 0).b(0, 0).s(nodes.length);
        for (int[] n : nodes) {
            o.s(n[0], n[1]).b(50, n.length - 2);
            for (int k = 2; k < n.length; k++) o.b(n[k]);
        }
        return o.s(0).get();
    }

    // ---------------------------------------------------------------- main

    public static void main(String[] args) throws Exception {
        Files.createDirectories(OUT);

        // start-up images: /lm (logo + strip), /br (intro on white), /br1 (intro on black)
        W o = new W();
        img(o, png(100, 60, 0x2050A0));
        img(o, png(16, 8, 0x808080));
        save("lm", o.get());
        o = new W();
        img(o, png(120, 80, 0x40A060));
        save("br", o.get());
        o = new W();
        img(o, png(120, 80, 0xE08020));
        save("br1", o.get());

        // /s<n> sprite images: {w, h, colour}
        int[][] simg = {
            {16, 16, 0x30C030}, // s0 friend soldier
            {16, 16, 0xD03020}, // s1 enemy soldier
            {16, 16, 0xF0F0F0}, // s2 medic
            {28, 14, 0x707A30}, // s3 jeep
            {6, 6, 0xFFE040},   // s4 impact / muzzle flash
            {3, 3, 0xFF8000},   // s5 crosshair dot
            {16, 12, 0x40D0E0}, // s6 HUD icons
            {5, 6, 0x4080FF},   // s7 progress bar segment
            {24, 12, 0x6A6A60}, // s8 bunker
        };
        for (int n = 0; n < simg.length; n++) save("s" + n, frm(png(simg[n][0], simg[n][1], simg[n][2])));

        // /fr palette: {image (/s number), x, y, w, h}; entries of one image form one group
        int[][] pal = new int[24][];
        for (int k = 0; k < 3; k++) {
            pal[2 * k] = new int[] {k, 0, 0, 10, 16};    // 0, 2, 4: standing body
            pal[2 * k + 1] = new int[] {k, 0, 10, 16, 6}; // 1, 3, 5: lying body
        }
        pal[6] = new int[] {3, 0, 0, 28, 14};  // jeep
        pal[7] = new int[] {3, 0, 6, 28, 8};   // wreck
        pal[8] = new int[] {4, 0, 0, 6, 6};    // impact
        pal[9] = new int[] {4, 0, 0, 3, 3};    // muzzle flash
        pal[10] = new int[] {5, 0, 0, 3, 3};   // crosshair dot
        for (int k = 0; k <= 10; k++) pal[11 + k] = new int[] {6, 0, 0, 5 + k, 12 - k / 2}; // 11-21 HUD icon k
        pal[22] = new int[] {7, 0, 0, 5, 6};   // bar segment
        pal[23] = new int[] {8, 0, 0, 24, 12}; // bunker
        W groups = new W();
        int groupCount = 0;
        for (int i = 0; i < pal.length; ) {
            int j = i;
            while (j < pal.length && pal[j][0] == pal[i][0]) j++;
            groups.s(j - i).b(pal[i][0]);
            for (; i < j; i++) groups.b(pal[i][1], pal[i][2], pal[i][3], pal[i][4]);
            groupCount++;
        }
        save("fr", new W().s(pal.length, groupCount).a(groups.get()).get());

        // /lb progress bar: part k shows k + 1 segments; animation 0 has 21 steps, step k = part k
        int[][] bar = new int[21][];
        int[] barAnim = {4, 1, 0};
        for (int k = 0; k < 21; k++) {
            bar[k] = new int[] {0, -63, 0, 63, 7};
            for (int s = 0; s <= k; s++) bar[k] = cat(bar[k], -63 + 6 * s, 0, 22);
            barAnim = cat(barAnim, 1, k);
        }
        o = new W();
        sprite(o, bar, new int[][] {barAnim});
        save("lb", o.get());

        // /spr templates: 0 friend, 1 enemy, 2 medic, 3 jeep, 4 projectile, 5 crosshair, 6 HUD icons,
        // 7 bunker (a back sprite)
        int[] man = {8, -4, -14, 4, 1}, manFire = {-1, -19, 5, -16, 6, -10, 5, -4, -1, 1};
        o = new W().s(8);
        for (int k = 0; k < 3; k++) unit(o, man, new int[] {-5, -15, 2 * k}, new int[] {-8, -5, 2 * k + 1}, manFire);
        unit(o, new int[] {8, -8, -8, 8, 1}, new int[] {-14, -13, 6}, new int[] {-14, -7, 7},
                new int[] {-1, -17, 12, -15, 15, -8, 12, -1, -1, 2});
        // projectile: animation 0 is the impact flash (unit-type key 9 = 0); it then hides itself
        sprite(o, new int[][] {{0, -3, -3, 3, 3, -3, -10, 8}}, new int[][] {{4, 1, 6, 3, 0}});
        // crosshair: part/animation 0 no target, 1 unit target, 2 vehicle target
        int[][] cross = new int[3][];
        int[][] crossAnims = new int[3][];
        int[][] spots = {{-5, -5, 3, 3}, {-7, -15, 5, -1}, {-14, -16, 12, 2}};
        for (int k = 0; k < 3; k++) {
            int[] s = spots[k];
            cross[k] = new int[] {0, -8, -8, 8, 8, s[0], s[1], 10, s[2], s[1], 10, s[0], s[3], 10, s[2], s[3], 10};
            crossAnims[k] = new int[] {4, 0, 0, 4, k};
        }
        sprite(o, cross, crossAnims);
        // HUD icons: part k = icon k (unit extraData[1]/[2]); 9 and 10 are drawn at the bottom centre
        int[][] hud = new int[11][];
        for (int k = 0; k <= 10; k++)
            hud[k] = k < 9 ? new int[] {0, 0, 0, 5 + k, 12, 0, 0, 11 + k} : new int[] {0, -7, -26, 7, -12, -7, -26, 11 + k};
        sprite(o, hud, new int[0][]);
        int[] still = {4, 0, 0, 10, 0}; // back sprites are turned to direction 1 or 3: 4 animations
        sprite(o, new int[][] {{0, -12, -8, 12, 4, -12, -8, 23}}, new int[][] {still, still, still, still});
        save("spr", o.get());

        // /l: main configuration
        o = new W().s(0);
        o.b(-6, -7, 0, -5, -5, 0, 0, -1, -2, -3, -4, -6, -7, 0, 0); // device key codes (MicroEmulator)
        o.b(simg.length, 15); // extra slots for /s images, fixed image count
        int[][] fixed = {
            {120, 32, 0x305080}, // 0 title icon of every menu
            {120, 60, 0x803030}, // 1 loading screen picture
            {12, 12, 0xFFFFFF},  // 2 menu scroll arrows
            {8, 12, 0xFFFF80},   // 3 message scroll arrows
            null,                // 4 tile sheet: empty here, so levels read /ts
            {16, 16, 0x303828},  // 5 message box background
            {24, 24, 0x800000},  // 6 overlay of the lose script
            {8, 16, 0xC0C0C0},   // 7 lock mark of locked levels
            {240, 27, 0x1C2C48}, // 8 menu background
            {240, 27, 0x101820}, // 9 menu bottom band
            {240, 27, 0x28406A}, // 10 menu rows holding items
            {40, 8, 0x606060},   // 11 HUD label strip (replaced by /f__<code>)
            {12, 12, 0xFF4040},  // 12 alert icon
            {66, 8, 0xE0E0E0},   // 13 digits 0-9 and blank
            {14, 50, 0x40A0A0},  // 14 HUD command icons, 5 rows
        };
        for (int[] f : fixed) img(o, f == null ? null : png(f[0], f[1], f[2]));
        o.b(1);       // difficulty
        o.b(5, 4, 6); // crosshair template, projectile template, HUD template
        o.s(6).b(0, 2, 2, 1, 0, 1); // game types: 0 -> levels 0,1; 1 -> level 2; 2 -> level 0
        o.s(6).b(0, 0, 0, 0, 0, 0); // image frame of friends / enemies per type
        // sounds: tones {note, ms, volume, slots...}
        int[][] tones = {{72, 120, 60, 0}, {76, 30, 50, 2}, {79, 50, 60, 3}, {84, 200, 70, 4}, {48, 300, 70, 5},
            {88, 80, 60, 6}, {60, 20, 40, 7}, {45, 150, 70, 8}, {55, 40, 60, 9}, {67, 100, 60, 10},
            {90, 50, 60, 11}, {86, 50, 60, 12}, {40, 80, 70, 14}, {64, 150, 50, 15}, {67, 150, 50, 16}, {71, 150, 50, 17}};
        o.s(tones.length);
        for (int[] t : tones) o.b(5, t[0]).s(t[1]).b(t[2]).s(t.length - 3).b(java.util.Arrays.copyOfRange(t, 3, t.length)).s(0);
        o.b(1, 0, 1, 0); // HUD frame counts: rows of image 12, -, rows of image 11, -
        o.s(129);       // angle table: atan(i/128) in 1/256 turns
        for (int i = 0; i <= 128; i++) o.b((int) Math.round(Math.atan(i / 128.0) * 128 / Math.PI));
        o.s(0);         // lookup table: unused
        o.s(32, 16);    // collision shape 1: the 32x16 tile diamond
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 32; x += 8) {
                int bits = 0;
                for (int k = 0; k < 8; k++)
                    if (Math.abs(x + k - 15.5) / 16 + Math.abs(y - 7.5) / 8 <= 1.0) bits |= 128 >> k;
                o.b(bits);
            }
        save("l", o.get());

        // /font: no accented letters; fonts 0 menu items, 1 focused item and titles, 2 text and HUD
        o = new W().u("", "").s(0).s(0).s(3);
        font(o, new Font(Font.SANS_SERIF, Font.BOLD, 12), 0xE8E8E8);
        font(o, new Font(Font.SANS_SERIF, Font.BOLD, 12), 0xFFD24A);
        font(o, new Font(Font.SANS_SERIF, Font.PLAIN, 11), 0xFFFFFF);
        save("font", o.get());

        // /ts tile sheet: one 32x16 cell; frame = tile set (option 18): grass, mud, snow
        save("ts", frm(png(32, 16, 0x4A5A2A), png(32, 16, 0x5E4A36), png(32, 16, 0x8C9AAA)));

        // languages
        save("lang", new W().s(2).u("en", "de").get());
        save("f__en", png(40, 8, 0x3060C0));
        save("f__de", png(40, 8, 0xC06030));
        save("text__en.txt", textFile(split(
            "OK|Exit|Main menu|Settings|Play|Restart|Continue|Help|About|Loading|Mission complete|Mission failed|"
            + "Quit mission|Back|Time|Select|Change|Sound|Cancel|On|Off|Resume|Score|Kills|Load game|Save game|"
            + "Empty slot|Yes|No|Version|High scores|Clear scores|No scores yet|Clear all high scores?|Show ranges|"
            + "English|Language|Difficulty|Normal|Hard|Quit this mission?|Pause|Menu|Level|Training|No ammo!|"
            + "No medkits!|New mission type unlocked!"),
            split("Mission|First Contact|A guard stands to the east. Walk right, stop in front of him and your rifle "
                + "fires on its own. Keep your leader alive.|Convoy|A jeep waits on the road. Walk into it and press "
                + "fire to drive. Clear both guards to the east. # throws a grenade.|Outpost|Snow on the outpost. "
                + "Take cover in the bunker on the way east, keep the medic close and clear the guards.|Campaign|Veteran"),
            split("Hold the outpost!|Menu: right soft key|Menu: left soft key"),
            split("Arrow keys move your soldier. Stop and face an enemy: your soldier fires on his own. * selects the next soldier.|"
                + "A jeep! Walk into it and press fire to climb in. Press fire again to get out.|Your squad is lost.|"
                + "Stand on the bunker and press fire to take cover in it. Fire again leaves it.|The outpost is ours!|"
                + "Veteran tour: the first mission once more, for the high score.|"
                + "Intel found: the guards east of the bunker watch the road. A medic heals a soldier next to him with #. "
                + "Right soft key closes this message, 0 shows the other hints.|"
                + "Training complete. The campaign is open.|Campaign complete!|Veteran tour complete. Well done, soldier!"),
            "Arrow keys or 2 4 6 8 move the selected soldier. Stop and face an enemy: your soldier fires on his own.\n"
                + "* selects the next soldier. The right soft key gathers soldiers nearby into a squad, or sends them away.\n"
                + "Fire or 5 enters and leaves a jeep or a bunker. # throws a grenade, or heals as a medic.\n"
                + "The left soft key pauses the game.",
            "Squad Tactics\nA squad tactics game for MIDP 2.0 phones.\nPlaceholder data made by tools/MakeData.java."));
        save("text__de.txt", textFile(split(
            "OK|Beenden|Hauptmenue|Einstellungen|Spielen|Neustart|Weiter|Hilfe|Info|Lade|Auftrag erfuellt|"
            + "Auftrag gescheitert|Auftrag abbrechen|Zurueck|Zeit|Waehlen|Aendern|Ton|Abbruch|An|Aus|Fortsetzen|Punkte|"
            + "Abschuesse|Spiel laden|Spiel speichern|Leerer Platz|Ja|Nein|Version|Bestenliste|Liste loeschen|"
            + "Noch keine Punkte|Alle Punkte loeschen?|Reichweiten zeigen|Deutsch|Sprache|Schwierigkeit|Normal|Schwer|"
            + "Diesen Auftrag abbrechen?|Pause|Menue|Level|Ausbildung|Keine Munition!|Kein Verbandszeug!|"
            + "Neue Auftragsart frei!"),
            split("Auftrag|Erster Kontakt|Im Osten steht ein Wachposten. Geh nach rechts, bleib vor ihm stehen, dann "
                + "schiesst dein Gewehr von selbst. Halte den Anfuehrer am Leben.|Konvoi|Ein Jeep wartet an der Strasse. "
                + "Lauf hinein und druecke Feuer zum Fahren. Besiege beide Wachen im Osten. # wirft eine Granate.|"
                + "Aussenposten|Schnee am Aussenposten. Geh auf dem Weg nach Osten in den Bunker, halte den Sanitaeter "
                + "nahe und besiege die Wachen.|Feldzug|Veteran"),
            split("Halte den Posten!|Menue: rechte Softtaste|Menue: linke Softtaste"),
            split("Pfeiltasten bewegen deinen Soldaten. Bleib vor einem Feind stehen: dein Soldat schiesst von selbst. * waehlt den naechsten Soldaten.|"
                + "Ein Jeep! Lauf hinein und druecke Feuer zum Einsteigen. Nochmal Feuer zum Aussteigen.|Dein Trupp ist verloren.|"
                + "Stell dich auf den Bunker und druecke Feuer, um darin Deckung zu nehmen. Nochmal Feuer verlaesst ihn.|"
                + "Der Posten gehoert uns!|Veteranen-Einsatz: der erste Auftrag noch einmal, fuer die Bestenliste.|"
                + "Hinweis gefunden: die Wachen oestlich des Bunkers beobachten die Strasse. Ein Sanitaeter heilt einen "
                + "Soldaten neben sich mit #. Rechte Softtaste schliesst, 0 zeigt die anderen Hinweise.|"
                + "Ausbildung beendet. Der Feldzug ist offen.|Feldzug beendet!|Veteranen-Einsatz beendet. Gut gemacht, Soldat!"),
            "Pfeiltasten oder 2 4 6 8 bewegen den gewaehlten Soldaten. Bleib vor einem Feind stehen: dein Soldat schiesst von selbst.\n"
                + "* waehlt den naechsten Soldaten. Die rechte Softtaste sammelt Soldaten in der Naehe zum Trupp oder entlaesst sie.\n"
                + "Feuer oder 5 steigt in einen Jeep oder Bunker und wieder aus. # wirft eine Granate oder heilt als Sanitaeter.\n"
                + "Die linke Softtaste haelt das Spiel an.",
            "Squad Tactics\nEin Taktikspiel fuer MIDP-2.0-Handys.\nPlatzhalter-Daten von tools/MakeData.java."));

        // Level 0 "First Contact" (type 0 stage 0, and type 2): two soldiers, one guard to the east.
        // Win: all enemies dead (6). Lose: the leader, friend 0, dies (9). Tile set 0, map /b0.
        o = level(new int[0][], new int[] {4, -1, 5, -1, 7, -1, 6, 1, 9, 0, 18, 0}, RIFLE, ENEMY_RIFLE);
        o.s(2);
        unit(o, true, T_FRIEND, 100, 100, 2, 4, -1, 60, 1, 1, 100, 0);
        unit(o, true, T_FRIEND, 76, 124, 2, 4, -1, 60, 1, 2, 100, 0);
        o.s(0, 0, 1); // back sprites, front sprites, enemies
        unit(o, false, T_ENEMY, 400, 100, 6, 0, -1, 50, 1, 0, 0, 100);
        o.s(0, 0, 0, 0).b(0); // other units, item slots, markers, map object rows; map /b0
        save("0", o.get());
        save("b0", map(16, 64));

        // Level 1 "Convoy" (type 0 stage 1): an empty jeep in the way, grenades, rain, a start
        // message (script 0), a lose script (1) with a message; win: all enemies dead. Guard 0
        // patrols between waypoints 0 (470,110) and 1 (530,110) of /b1 at 2 px a frame.
        o = level(new int[][] {{1, 0, 6, 45, 1, 1}, {1, 0, 6, 30, 2, 1}},
                new int[] {4, 0, 5, -1, 7, 1, 6, 1, 17, 0, 15, 1, 16, 5, 18, 1}, RIFLE, ENEMY_RIFLE, CANNON, GRENADE);
        o.s(3);
        unit(o, true, T_FRIEND, 100, 120, 2, 4, -1, 60, 1, 1, 100, 0, 0, 3);
        unit(o, true, T_FRIEND, 76, 144, 2, 4, -1, 60, 1, 2, 100, 0, 0, 0);
        unit(o, true, T_JEEP, 190, 120, 2, 5, -1, 120, 8, 4, 0, 0, 100, 0);
        o.s(0, 0, 2);
        unit(o, false, T_ENEMY, 470, 110, 6, 2, 0, 50, 1, 0, 0, 100, 0, 0);
        unit(o, false, T_ENEMY, 500, 150, 6, 0, -1, 50, 1, 0, 0, 100, 0, 0);
        o.s(0, 0, 0, 0).b(1);
        save("1", o.get());
        save("b1", map(20, 64, new int[] {470, 110, 1}, new int[] {530, 110, 0}));

        // Level 2 "Outpost" (type 1 stage 0): a medic, a bunker item slot offered by map objects
        // (script 0), a win script with a message (1), a start script that sets the HUD label and
        // shows a hint (2), an intel object with a blocking message (3), snow; win: all dead.
        o = level(new int[][] {{0, 1, 35, 1, 0}, {1, 0, 6, 30, 4, 1}, {1, 0, 34, 1, 0, 6, 45, 3, 1}, {1, 0, 6, 1, 6, 0}},
                new int[] {4, 2, 5, 1, 7, -1, 6, 1, 17, 1, 15, 1, 16, 5, 18, 2}, RIFLE, ENEMY_RIFLE);
        o.s(3);
        unit(o, true, T_FRIEND, 100, 160, 2, 4, -1, 80, 1, 1, 100, 0);
        unit(o, true, T_MEDIC, 76, 184, 2, 4, -1, 80, 3, 3, 100, 0);
        unit(o, true, T_FRIEND, 76, 140, 2, 4, -1, 80, 1, 2, 100, 0);
        o.s(1).b(7).s(3).b(1).s(330).b(2).s(160).b(8, 0); // back sprite: the bunker, standing still
        o.s(0, 2); // front sprites, enemies
        unit(o, false, T_ENEMY, 440, 160, 6, 0, -1, 50, 1, 0, 0, 100);
        unit(o, false, T_ENEMY, 440, 195, 6, 0, -1, 50, 1, 0, 0, 100);
        o.s(0, 1); // other units; one item slot: bunker at (330,160), sight +40, bar 12 px up, reach +20
        o.i(330 << 16 | 160).s(40).b(12, 5).s(0);
        o.s(0); // markers
        // map object rows (sorted): bunker tiles run script 0, the intel tile (110,212) script 3
        o.s(4).s(19, 2, 10, 0, 11, 0).s(20, 2, 10, 0, 11, 0).s(21, 2, 10, 0, 11, 0).s(26, 1, 3, 3);
        o.b(2);
        save("2", o.get());
        save("b2", map(16, 64));
    }
}
