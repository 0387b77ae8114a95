package com.norlanex.link;

public final class R
{
    private R()
    {
    }
}
