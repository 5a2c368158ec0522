/*
 * Holds a fixed list of four classical poems, each with its author, origin and text, and hands one
 * out at random with equal chance.
 */
package fun.taltefen.common.utils;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Draws a classical poem at random from the few that it holds.
 */
public class RandomAncientPoetryUtils {
    /**
     * List.of makes the list unmodifiable, and it is never empty, so the bound passed to nextInt
     * is always positive.
     */
    private static final List<AncientPoetry> POEMS = List.of(
            new AncientPoetry("李白", "静夜思", "床前明月光，疑是地上霜。举头望明月，低头思故乡。"),
            new AncientPoetry("孟浩然", "春晓", "春眠不觉晓，处处闻啼鸟。夜来风雨声，花落知多少。"),
            new AncientPoetry("王之涣", "登鹳雀楼", "白日依山尽，黄河入海流。欲穷千里目，更上一层楼。"),
            new AncientPoetry("柳宗元", "江雪", "千山鸟飞绝，万径人踪灭。孤舟蓑笠翁，独钓寒江雪。"));

    public static AncientPoetry getNext() {
        // nextInt(4) gives an index from 0 to 3, one per poem.
        return POEMS.get(ThreadLocalRandom.current().nextInt(POEMS.size()));
    }

    @Getter
    @AllArgsConstructor
    public static class AncientPoetry {
        private String author;
        private String origin;
        private String content;
    }
}
