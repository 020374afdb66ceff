public final class ComicText {
    
    /**
     * Reordering these entries changes the text a given index yields.
     */
    public static final String[] effects = new String[] { "THWOK", "THWAK", "KRAKK", "POW", "WHAK", "WHAP", "WHOK", "BAM" };
    
    public static final String[] powerUps = new String[] { "+15 LIFE", "+5 TIME", "+25 RAGE", "+3 SHURIKEN" };

}
