package com.zenvitec.tianci;

public final class R
{
    private R() {};
}
