package net.jaltatra.pinyin;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PinyinHelperTest {
    @Test
    public void firstLettersOfChineseOthersKeptLowerCase() {
        assertEquals("zs", PinyinHelper.convertChineseOnlyFirstSpell("张三"));
        assertEquals("lilei", PinyinHelper.convertChineseOnlyFirstSpell("LiLei"));
        assertEquals("3dl", PinyinHelper.convertChineseOnlyFirstSpell("3D李"));
    }
}
