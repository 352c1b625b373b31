package fr.nortano.androidcleaner;

public final class R
{
    private R()
    {
    }

    public static final class style
    {
        public static int Theme_AndroidCleaner = 0x7f09000a;

        private style()
        {
        }
    }
}
