/**
 * Fixed display strings for impact effects and bonus pickups.
 */
public class GameText {
    public static final String impactWords[] = {
        "THWOK", "THWAK", "KRAKK", "POW", "WHAK", "WHAP", "WHOK", "BAM"
    };
    public static final String bonusTexts[] = {
        "+15 LIFE", "+5 TIME", "+25 RAGE", "+3 SHURIKEN"
    };
    
}
