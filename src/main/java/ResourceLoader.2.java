/*
 * Loads each mini-game's images and sprite animations into the shared `images` and `sprites`
 * arrays, frees them again, saves player progress to a record store, and plays music.
 * loadLevelAssets chooses a game id, either gameMode or, when gameMode is 6,
 * sequence[sequenceIndex], and calls one per-game loader. releaseAssets later chooses the same id
 * to decide the order in which it frees things. Each loader sets `dirty` to true, calls
 * initLayout, and then after every resource forces a synchronous repaint and advances `loadStep`.
 * It ends with updateLayout, a last repaint and `dirty` set to false. loadProgress and
 * saveProgress share one record layout: a UTF name, bestScore, totalPoints, five levelInfo ints
 * and six bestTimes ints.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ResourceLoader extends Canvas implements Runnable {

    private static final int [] FRAME_SIZES_B = {20*1024, 20*1024, 20*1024};
    private static final int [] FRAME_OFFSETS_A = {22*1024, 16*1024, 16*1024};
    private static final int [] FRAME_OFFSETS_B = {14*1024, 6400, 12800};
    private static final int [] FRAME_SPACING = {16*1024, 16*1024, 16*1024};
    private static final int [] ROW_HEIGHTS = {24, 20, 16};
    private static final int [] COL_WIDTHS = {70, 61, 53};
    /**
     * Indexed by levelInfo[0] in playResultMusic: in game mode 0 a score below the entry picks the
     * fail tune. The last entry is 0, so no non-negative score fails that test at index 5.
     */
    private static int [] LEVEL_THRESHOLDS = {500, 1000, 2000, 3500, 5000, 0};
    private static final int [] LEVEL_COUNTS = {1, 2, 2, 3, 3, 3};
    private static final int [] LEVEL_STEPS = {1, 1, 2, 2, 2, 2};
    private static final int [] GAME_SPEEDS = {5, 7, 10, 12, 15, 10, 5};
    private static final int [] GAME_LIMITS = {6, 8, 8, 10, 12, 9, 3};
    private static int [] levelDistances = {384, 512, 768, 896, 1124, 1152};
    private static final int [] LEVEL_DELAYS = {60, 48, 38, 24, 18, 12};
    private static int [] gameRounds = {10, 10, 10, 12, 15, 15, 5};
    private static int [] levelBonuses = {4, 8, 12, 16, 20, 0};
    private final static int [] pairTable = {0, 0, 6, 1, 0, 7, 1, 1, 8, 2, 1, 5, 3, 1, 9, 3, 0, 4};
    private static final int [] pointTable = {5*1000, 4500, 4*1000, 3500, 3225, 3000, 3*1000, 2750, 2500, 2225};
    private static final int [] pauseDurations = {180, 140, 120, 120, 120, 120, 10};
    private static final int [] emptyScores = {0, 0, 0, 0, 0};
    /**
     * The three asset loaders for games 1 to 3 and the one for game 5 copy bankB into bankC after
     * their sprites are loaded.
     */
    private static Listener bankB = null;
    private static Listener bankC = null;
    /**
     * Created lazily by ensureRandom and dropped by releaseRandom, so the next nextRandom call
     * builds a fresh generator.
     */
    private static Random random = null;
    public  static int [] cardOrder = null;

    private Image titleImage = null;
    private Image background = null;
    private boolean flagCheck;
    private int state;
    public int gameMode;
    private int bestScore;
    /**
     * When gameMode is 6, sequence[sequenceIndex] gives the game id that is loaded and released in
     * place of gameMode.
     */
    private int [] sequence;
    private int sequenceIndex;
    /**
     * Music is started only while this is true; both music methods check it before calling
     * playMusic.
     */
    private boolean confirmed;
    /**
     * 0 makes playMusic use the MIDI content type and anything else AMR; playLevelMusic does
     * nothing unless it is 0.
     */
    private int musicType;
    private String playerName;
    private int totalPoints;
    private int [] bestTimes = null;
    /**
     * Advanced once per loaded resource so that each forced repaint during loading sees how far
     * loading has gone.
     */
    private int loadStep;
    /**
     * True for the whole time a loader runs and cleared only after its final repaint.
     */
    public boolean dirty;
    private Player player = null;
    /**
     * Entry 0 equal to 5 adds the extra sprite in the coin game and picks the fail tune; the first
     * five entries are saved and restored.
     */
    public  int levelInfo [] = null;
    private int [] starCounts = null;

    private int score;
    private int [] bonusCounters;

    /**
     * cardTypes, cardPositions, pieceTimes and pieceFlags are parallel arrays that setSpriteState
     * fills at one shared index.
     */
    private int [] cardTypes;
    private int [] cardPositions;
    private long [] pieceTimes;
    private boolean [] pieceFlags;
    private Image [] images;
    private Animation [] sprites;

    public static int counter2;

    private boolean loadCoinAssets() throws Exception
    {
        // The loadStep increments below add up to 13: four images and nine sprites. The optional
        // tenth sprite adds none.
        initLayout(13, 3);
        dirty = true;
        images = new Image[4];
        images[0] = loadImage("/gnclock.png"); repaint(); serviceRepaints(); ++loadStep;
        images[1] = loadImage("/gccow.png"); repaint(); serviceRepaints(); ++loadStep;
        images[2] = loadImage("/gccoweyes.png"); repaint(); serviceRepaints(); ++loadStep;
        images[3] = loadImage("/gcbg.png"); repaint(); serviceRepaints(); ++loadStep;
        // The array gets a tenth slot only when levelInfo[0] is 5, which is the same test that
        // guards the load of sprites[9] below.
        if(levelInfo[0] != 5)
            sprites = new Animation[9];
        else
            sprites = new Animation[10];
        sprites[0] = new Animation();
        sprites[0] = loadSprite("/gccoin.png", "/gccoin.bin", true); ++loadStep;
        sprites[1] = new Animation();
        sprites[1] = loadSprite("/gcbucketlow.png", "/gcbucket.bin", false); ++loadStep;
        sprites[2] = new Animation();
        sprites[2] = loadSprite("/gcbuckethigh.png", "/gcbucket.bin", false); ++loadStep;
        sprites[3] = new Animation();
        sprites[3] = loadSprite("/gccoinpath.png", "/gccoinpath.bin", false); ++loadStep;
        sprites[4] = new Animation();
        sprites[4] = loadSprite("/gccoinpathshadow.png", "/gccoinpathshadow.bin", false); ++loadStep;
        sprites[5] = new Animation();
        sprites[5] = loadSprite("/gcangle.png", "/gcangle.bin", false); ++loadStep;
        sprites[6] = new Animation();
        sprites[6] = loadSprite("/gcsplash.png", "/gcsplash.bin", false); ++loadStep;
        sprites[7] = new Animation();
        sprites[7] = loadSprite("/gcfrog.png", "/gcfrog.bin", false); ++loadStep;
        sprites[8] = new Animation();
        sprites[8] = loadSprite("/gcsnail.png", "/gcsnail.bin", false); ++loadStep;
        if(levelInfo[0] == 5)
        {
            sprites[9] = new Animation();
            sprites[9] = loadSprite("/gplife.png", "/gplife.bin", false);
        }
        updateLayout();
        repaint(); serviceRepaints(); dirty = false;
        return true;
    }

    private boolean loadElephantAssets() throws Exception
    {
        // The loadStep increments below add up to 19: nine single images, six backgrounds and four
        // sprites.
        initLayout(19, 3);
        dirty = true;
        images = new Image[15];
        images[0] = loadImage("/gepitkafeet.png"); repaint(); serviceRepaints(); ++loadStep;
        images[1] = loadImage("/gelog.png"); repaint(); serviceRepaints(); ++loadStep;
        images[2] = loadImage("/gedoughnut.png"); repaint(); serviceRepaints(); ++loadStep;
        images[3] = loadImage("/gestick.png"); repaint(); serviceRepaints(); ++loadStep;
        images[4] = loadImage("/gebar.png"); repaint(); serviceRepaints(); ++loadStep;
        images[5] = loadImage("/gebarfill.png"); repaint(); serviceRepaints(); ++loadStep;
        images[6] = loadImage("/gebarmarker.png"); repaint(); serviceRepaints(); ++loadStep;
        images[7] = loadImage("/gepitkafall.png"); repaint(); serviceRepaints(); ++loadStep;
        images[8] = loadImage("/gefinish.png"); repaint(); serviceRepaints(); ++loadStep;
        // Loads gebg0.png to gebg5.png into slots 9 to 14.
        for(int i = 0;i < 6;i++)
        {
            images[9 + i] = loadImage("/gebg" + Integer.toString(i) + ".png"); repaint(); serviceRepaints(); ++loadStep;
        }
        sprites = new Animation[4];
        sprites[0] = new Animation();
        sprites[0] = loadSprite("/geelephant.png", "/geelephant.bin", false); ++loadStep;
        sprites[1] = new Animation();
        sprites[1] = loadSprite("/gepitkabody.png", "/gepitkabody.bin", false); ++loadStep;
        sprites[2] = new Animation();
        sprites[2] = loadSprite("/gemouse.png", "/gemouse.bin", false); ++loadStep;
        sprites[3] = new Animation();
        sprites[3] = loadSprite("/gecrow.png", "/gecrow.bin", false); ++loadStep;
        bankC = bankB;
        updateLayout();
        repaint(); serviceRepaints(); dirty = false;
        return true;
    }

    private boolean loadNutAssets() throws Exception
    {
        initLayout(20, 3);
        dirty = true;
        images = new Image[14];
        images[0] = loadImage("/gntable.png"); repaint(); serviceRepaints(); ++loadStep;
        images[1] = loadImage("/gnbowl.png"); repaint(); serviceRepaints(); ++loadStep;
        images[2] = loadImage("/gcbar.png"); repaint(); serviceRepaints(); ++loadStep;
        images[3] = loadImage("/gcbarfill.png"); repaint(); serviceRepaints(); ++loadStep;
        images[4] = loadImage("/gnmixer.png"); repaint(); serviceRepaints(); ++loadStep;
        images[5] = loadImage("/gnicons.png"); repaint(); serviceRepaints(); ++loadStep;
        images[6] = loadImage("/gnclock.png"); repaint(); serviceRepaints(); ++loadStep;
        images[7] = loadImage("/gnplate.png"); repaint(); serviceRepaints(); ++loadStep;
        images[8] = loadImage("/gnkey.png"); repaint(); serviceRepaints(); ++loadStep;
        images[9] = loadImage("/gnchips.png"); repaint(); serviceRepaints(); ++loadStep;
        images[10] = loadImage("/gntarget.png"); repaint(); serviceRepaints(); ++loadStep;
        // Slots 11 and 12 are never filled here and stay null; releaseAssets still walks the whole
        // array.
        images[13] = loadImage("/gcbg.png"); repaint(); serviceRepaints(); ++loadStep;
        sprites = new Animation[6];
        sprites[0] = new Animation();
        sprites[0] = loadSprite("/gnmix.png", "/gnmix.bin", false); ++loadStep;
        sprites[1] = new Animation();
        sprites[1] = loadSprite("/gnmallet.png", "/gnmallet.bin", false); ++loadStep;
        sprites[2] = new Animation();
        sprites[2] = loadSprite("/gnnuts.png", "/gnnuts.bin", false); ++loadStep;
        sprites[3] = new Animation();
        sprites[3] = loadSprite("/gnspudc.png", "/gnspudc.bin", false); ++loadStep;
        sprites[4] = new Animation();
        sprites[4] = loadSprite("/gnknife.png", "/gnknife.bin", false); ++loadStep;
        sprites[5] = new Animation();
        sprites[5] = loadSprite("/fearrows.png", "/fearrows.bin", false); ++loadStep;
        bankC = bankB;
        updateLayout();
        repaint(); serviceRepaints(); dirty = false;
        return true;
    }

    private boolean loadMopAssets() throws Exception
    {
        initLayout(20, 3);
        dirty = true;
        images = new Image[13];
        // This loop runs once, so it loads only gmbar0.png into slot 0; the next loop likewise
        // loads only gmbarfill0.png.
        for(int i = 0;i < 1;i++)
        {
            images[0 + i] = loadImage("/gmbar" + Integer.toString(i) + ".png"); repaint(); serviceRepaints(); ++loadStep;
        }
        for(int i = 0;i < 1;i++)
        {
            images[1 + i] = loadImage("/gmbarfill" + Integer.toString(i) + ".png"); repaint(); serviceRepaints(); ++loadStep;
        }
        images[2] = loadImage("/gmwin1.png"); repaint(); serviceRepaints(); ++loadStep;
        images[3] = loadImage("/gmwin2.png"); repaint(); serviceRepaints(); ++loadStep;
        images[4] = loadImage("/gmloser1.png"); repaint(); serviceRepaints(); ++loadStep;
        images[5] = loadImage("/gmloser2.png"); repaint(); serviceRepaints(); ++loadStep;
        images[6] = loadImage("/gmhit.png"); repaint(); serviceRepaints(); ++loadStep;
        // The same six backgrounds as the elephant game, here in slots 7 to 12, bringing the
        // increments to 20 with the seven sprites.
        for(int i = 0;i < 6;i++)
        {
            images[7 + i] = loadImage("/gebg" + Integer.toString(i) + ".png"); repaint(); serviceRepaints(); ++loadStep;
        }
        sprites = new Animation[7];
        sprites[0] = new Animation();
        sprites[0] = loadSprite("/gmpitka0.png", "/gmpitka0.bin", false); ++loadStep;
        sprites[1] = new Animation();
        sprites[1] = loadSprite("/gmpitka1.png", "/gmpitka1.bin", false); ++loadStep;
        sprites[2] = new Animation();
        sprites[2] = loadSprite("/gmopponent0.png", "/gmopponent0.bin", false); ++loadStep;
        sprites[3] = new Animation();
        sprites[3] = loadSprite("/gmopponent1.png", "/gmopponent1.bin", false); ++loadStep;
        sprites[4] = new Animation();
        sprites[4] = loadSprite("/gmmop0.png", "/gmmop0.bin", true); ++loadStep;
        sprites[5] = new Animation();
        sprites[5] = loadSprite("/gmmop1.png", "/gmmop1.bin", true); ++loadStep;
        sprites[6] = new Animation();
        sprites[6] = loadSprite("/gmwin0.png", "/gmwin0.bin", false); ++loadStep;
        bankC = bankB;
        updateLayout();
        repaint(); serviceRepaints(); dirty = false;
        return true;
    }

    private boolean loadTileAssets() throws Exception
    {
        initLayout(8, 3);
        dirty = true;
        sprites = new Animation[3];
        sprites[0] = new Animation();
        sprites[0] = loadSprite("/gttiles.png", "/gttiles.bin", true); ++loadStep;
        sprites[1] = new Animation();
        sprites[1] = loadSprite("/gtcursor.png", "/gtcursor.bin", false); ++loadStep;
        sprites[2] = new Animation();
        sprites[2] = loadSprite("/gttilesgui.png", "/gttilesgui.bin", false);
        // The images are allocated after the sprites because the size of the off-screen board in
        // slot 0 comes from the frame size of sprites[0].
        images = new Image[5];
        // Off-screen board of 6 x 5 tiles
        images[0] = Image.createImage(sprites[0].getFrameWidth() * 6, sprites[0].getFrameHeight() * 5);
        repaint(); serviceRepaints(); ++loadStep;
        images[1] = loadImage("/gtbg.png"); repaint(); serviceRepaints(); ++loadStep;
        images[2] = loadImage("/gnclock.png"); repaint(); serviceRepaints(); ++loadStep;
        images[3] = loadImage("/gtscroll.png"); repaint(); serviceRepaints(); ++loadStep;
        images[4] = loadImage("/gtnext.png");
        updateLayout();
        repaint(); serviceRepaints(); dirty = false;
        return true;
    }

    private boolean loadPlifeAssets() throws Exception
    {
        // The loadStep increments below add up to 8: two sprites and six images.
        initLayout(8, 3);
        dirty = true;
        sprites = new Animation[2];
        sprites[0] = new Animation();
        sprites[0] = loadSprite("/gptiles.png", "/gptiles.bin", false); ++loadStep;
        sprites[1] = new Animation();
        sprites[1] = loadSprite("/gplife.png", "/gplife.bin", false); ++loadStep;
        images = new Image[6];
        for(int i = 0;i < 4;i++)
        {
            images[0 + i] = loadImage("/gp" + Integer.toString(i) + ".png"); repaint(); serviceRepaints(); ++loadStep;
        }
        images[4] = loadImage("/gppaddle.png"); repaint(); serviceRepaints(); ++loadStep;
        images[5] = loadImage("/gpstar.png"); repaint(); serviceRepaints(); ++loadStep;
        bankC = bankB;
        updateLayout();
        repaint(); serviceRepaints(); dirty = false;
        return true;
    }

    /**
     * Returns false if any loader throws, and true with nothing loaded for a game id outside 0 to
     * 5.
     */
    private boolean loadLevelAssets() throws Exception
    {
        int gameID = 0;
        try
        {
            releaseScreen();
            dirty = false;
            if(background != null)
            {
                // When an old background exists, one more repaint is forced before the reference
                // is dropped.
                repaint(); serviceRepaints(); background = null;
            }
            if(gameMode != 6) gameID = gameMode;
                else gameID = sequence[sequenceIndex];
            if(gameID == 0)
            {
                return loadCoinAssets();
            }
            if(gameID == 1)
            {
                return loadElephantAssets();
            }
            if(gameID == 2)
            {
                return loadNutAssets();
            }
            if(gameID == 3)
            {
                return loadMopAssets();
            }
            if(gameID == 4)
            {
                return loadTileAssets();
            }
            if(gameID == 5)
            {
                return loadPlifeAssets();
            }
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Picks the game id the same way as loadLevelAssets. Games 4 and 5 release their sprites
     * before clearing the images, and all others clear the images first. The images array itself
     * is kept with null slots, while the sprites array is set to null.
     */
    private void releaseAssets()
    {
        int gameID = 0;
        if(gameMode != 6) gameID = gameMode;
            else gameID = sequence[sequenceIndex];
        if(gameID == 4 || gameID == 5)
        {
            if(sprites != null)
            {
                for(int i = 0;i < sprites.length;i++)
                {
                    sprites[i].release();
                }
                sprites = null;
            }
            if(images != null)
            {
                for(int i = 0;i < images.length;i++)
                {
                    images[i] = null;
                }
            }
        }
        else
        {
            if(images != null)
            {
                for(int i = 0;i < images.length;i++)
                {
                    images[i] = null;
                }
            }
            if(sprites != null)
            {
                for(int i = 0;i < sprites.length;i++)
                {
                    sprites[i].release();
                }
                sprites = null;
            }
        }
        if(background != null)
        {
            background = null;
        }
        if(bonusCounters != null)
        {
            bonusCounters = null;
        }
        // Runs after every reference has been dropped so the freed bitmaps can be reclaimed before
        // the next loader allocates.
        System.gc();
    }

    // Sine lookup over a 256-step circle, scaled by 256; flag shifts by a quarter turn (cosine)
    private static int trigLookup(int angle, boolean flag)
    {
        int idx;
        // For example, angle 0 with flag set becomes 64, which returns 256, while angle 100
        // without it falls in the second quadrant and reads sineTable[28].
        if(flag) angle += 64;
        // Masking with 255 also wraps negative angles: -1 becomes 255, which returns
        // -sineTable[1]. Only sineTable indexes 0 to 63 are ever read.
        idx = angle & 255;
        if(idx < 64) return sineTable[idx];
        if(idx == 64) return 256;
        if(idx <= 128) return sineTable[128 - idx];
        if(idx < 192) return -sineTable[idx - 128];
        if(idx == 192) return -256;
        return -sineTable[256 - idx];
    }

    private static void ensureRandom()
    {
        if(random == null)
            random = new Random();
    }

    private static void releaseRandom()
    {
        if(random != null)
        {
            random = null;
        }
    }

    private static int nextRandom()
    {
        ensureRandom();
        return random.nextInt();
    }

    /**
     * Copies the animation's type, position, time and flag into slot idx of the four parallel
     * arrays. An idx at or beyond cardTypes.length is ignored.
     */
    private void setSpriteState(int idx, Animation animation)
    {
        if(idx < cardTypes.length)
        {
            cardTypes[idx] = animation.getType();
            cardPositions[idx] = animation.getPosition();
            pieceTimes[idx] = animation.getTime();
            pieceFlags[idx] = animation.getFlag();
        }
    }

    /**
     * Bounds are inclusive on both sides: a rectangle at x 10 with width 5 accepts x from 10 to
     * 15.
     */
    private static boolean pointInRect(int x_a, int y_a, int x_b, int y_b, int x_d, int y_d)
    {
        if((x_a >= x_b) && (x_a <= x_b + x_d) &&
           (y_a >= y_b) && (y_a <= y_b + y_d)) return true;
        return false;
    }

    /**
     * True when any of the four corners of the first rectangle, (x, y) plus its x_d and y_d
     * extents, lies inside the second one, using pointInRect's inclusive test.
     */
    private static boolean anyCornerInRect(int x, int y, int x_d, int y_d, int x_a, int y_a, int x_b, int y_b)
    {
        if(pointInRect(x, y, x_a, y_a, x_b, y_b)) return true;
        if(pointInRect(x + x_d, y, x_a, y_a, x_b, y_b)) return true;
        if(pointInRect(x, y + y_d, x_a, y_a, x_b, y_b)) return true;
        if(pointInRect(x + x_d, y + y_d, x_a, y_a, x_b, y_b)) return true;
        return false;
    }

    /**
     * Returns false only when the store does not exist; any other failure is swallowed and true is
     * returned. levelInfo must hold at least five entries and bestTimes six before this runs.
     * starCounts is allocated once, sized to levelInfo, and refreshCounters runs on both paths.
     */
    private boolean loadProgress()
    {
        try
        {
            RecordStore rs = null;
            // Passing false opens an existing store without creating one, so a first run throws
            // RecordStoreNotFoundException.
            rs = RecordStore.openRecordStore("gurusave", false);
            if(rs.getNumRecords() > 0)
            {
                // The whole save is one record, id 1, in the field order saveProgress writes.
                byte [] rec = rs.getRecord(1);
                DataInputStream t_dis = new DataInputStream(new ByteArrayInputStream(rec));
                playerName = t_dis.readUTF();
                bestScore = t_dis.readInt();
                totalPoints = t_dis.readInt();
                for(int i = 0;i < 5;i++)
                {
                    levelInfo[i] = t_dis.readInt();
                }
                for(int i = 0;i < 6;i++)
                {
                    bestTimes[i] = t_dis.readInt();
                }
                t_dis.close();
            }
            rs.closeRecordStore();
        }
        catch(RecordStoreNotFoundException e)
        {
            if(starCounts == null)
            {
                starCounts = new int[levelInfo.length];
            }
            refreshCounters();
            return false;
        }
        catch(Exception e)
        {
        }
        if(starCounts == null)
        {
            starCounts = new int[levelInfo.length];
        }
        refreshCounters();
        return true;
    }

    /**
     * Serializes in the same order loadProgress reads, so adding a field means changing both
     * methods together. Returns false on any exception, for example a null playerName in writeUTF.
     */
    public final boolean saveProgress()
    {
        RecordStore rs = null;
        DataOutputStream dos = null;
        ByteArrayOutputStream baos = null;
        boolean isSave = true;
        byte [] rec;
        try
        {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(playerName);
            dos.writeInt(bestScore);
            dos.writeInt(totalPoints);
            for(int i = 0;i < 5;i++)
            {
                dos.writeInt(levelInfo[i]);
            }
            for(int i = 0;i < 6;i++)
            {
                dos.writeInt(bestTimes[i]);
            }
            rec = baos.toByteArray();
            rs = RecordStore.openRecordStore("gurusave", true);
            // An existing record 1 is overwritten; otherwise the record is added, which in a new
            // record store receives id 1.
            if(rs.getNumRecords() > 0)
                rs.setRecord(1, rec, 0, rec.length);
            else
                rs.addRecord(rec, 0, rec.length);
            dos.close();
            baos.close();
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            isSave = false;
        }
        return isSave;
    }

    /**
     * Resets only the fields in memory; nothing reaches the record store until saveProgress runs.
     * starCounts must already be allocated, as loadProgress does.
     */
    private boolean resetProgress()
    {
        bestScore = 0;
        // After the reset bestScore equals 64, not 0.
        bestScore |= 64;
        for(int i = 0;i < 5;i++)
        {
            starCounts[i] = 0;
            levelInfo[i] = 0;
        }
        totalPoints = 0;
        for(int i = 0;i < 6;i++)
        {
            bestTimes[i] = 0;
        }
        return true;
    }

    private void playMusic(String path, int loopCount, int i)
    {
        InputStream is = null;
        String type = null;
        int t_music = musicType;
        if(player != null)
        {
            player = null;
            System.gc();
        }
        // Any i other than -1 overrides musicType for this call only, where 0 selects MIDI.
        if(i != -1)
        {
            t_music = i;
        }
        // The earlier player reference has already been dropped just above, so this test depends
        // only on confirmed.
        if(confirmed && player == null)
        {
            try
            {
                is = getClass().getResourceAsStream(path);
                if(t_music == 0)
                    type = "audio/midi";
                else
                    type = "audio/amr";
                player = Manager.createPlayer(is, type);
                // With MMAPI a loop count of -1 repeats without end, which playLevelMusic passes;
                // playResultMusic passes 1 to play once.
                player.setLoopCount(loopCount);
                player.prefetch();
                player.start();
            }
            catch(Exception e)
            {
                // On any failure while creating or starting the player, the reference is cleared
                // so the next call starts from nothing.
                player = null;
                System.gc();
            }
        }
    }

    private void stopMusic()
    {
        // The player is stopped, deallocated and closed in that order, and the reference is
        // cleared even when one of those calls throws.
        if(player != null)
        {
            try
            {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                System.gc();
            }
            catch(Exception e)
            {
                player = null;
                System.gc();
            }
        }
    }

    /**
     * Modes 3 and 5 use gmgp.mid, modes 1 and 2 gegn.mid, and every other mode, mode 6 included,
     * gcgt.mid.
     */
    private void playLevelMusic()
    {
        String path = "/gcgt.mid";
        if(musicType == 0)
        {
            stopMusic();
            if(gameMode == 3 || gameMode == 5)
                path = "/gmgp.mid";
            else
            {
                if((gameMode == 1) || (gameMode == 2))
                    path = "/gegn.mid";
            }
            if(confirmed)
            {
                stopMusic();
                playMusic(path, -1, -1);
            }
        }
    }

    private void playResultMusic()
    {
        String path = "/win.mid";
        stopMusic();
        // Outside mode 6, level value 5 always picks the fail tune.
        if(levelInfo[0] == 5 && gameMode != 6)
        {
            path = "/fail.mid";
        }
        // Each mode has its own loss test: for example, in mode 0 with levelInfo[0] at 2 the
        // threshold is 2000, so a score of 1500 picks the fail tune; modes 1 to 5 lose on one
        // particular state value each.
        if((gameMode == 0 && score < LEVEL_THRESHOLDS[levelInfo[0]]) ||
           (gameMode == 1 && state == 12) || (gameMode == 2 && state == 25) || (gameMode == 3 && state == 32) ||
           (gameMode == 4 && state == 36) || (gameMode == 5 && state == 41))
        {
            path = "/fail.mid";
        }
        if(confirmed)
        {
            stopMusic();
            // The last argument 0 forces the MIDI content type whatever musicType is, since
            // win.mid and fail.mid are MIDI files.
            playMusic(path, 1, 0);
        }
    }

    /**
     * Drops any previous menu background and title before loading them again, then sets flagCheck.
     */
    private boolean loadMenuImages()
    {
        if(background != null)
        {
            background = null;
        }
        if(titleImage != null)
        {
            titleImage = null;
        }
        background = loadImage("/febg.png");
        titleImage = loadImage("/gurusmall.png");
        flagCheck = true;
        return true;
    }
}
