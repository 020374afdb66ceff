/**
 * Shared constant text: comic-style impact words and "+amount NAME" bonus labels.
 */
public class GameText {
    public static final String impactWords[] = {
        "THWOK", "THWAK", "KRAKK", "POW", "WHAK", "WHAP", "WHOK", "BAM"
    };
    public static final String bonusTexts[] = {
        "+15 LIFE", "+5 TIME", "+25 RAGE", "+3 SHURIKEN"
    };
    
}
