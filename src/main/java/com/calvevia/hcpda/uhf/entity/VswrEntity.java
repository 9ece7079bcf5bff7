/*
 * Holds one frequency and return-loss sample as stored integers and derives MHz, dB and VSWR from
 * them on each call. For example, 915250 kHz with a raw value of 200 gives 915.25 MHz, 20.0 dB and
 * a VSWR of about 1.22.
 */
package com.calvevia.hcpda.uhf.entity;

/**
 * 频率/驻波比 VSWR 实体类
 *
 * <p>单个测量结果对象。</p>
 *
 * <p>单位说明：</p>
 * <ul>
 *     <li>{@link #getFrequencyKhz()} ：频率（kHz）</li>
 *     <li>{@link #getReturnLossTenthDb()} ：回波损耗 rl（dB） × 10</li>
 *     <li>{@link #getReturnLossDb()} ：回波损耗 dB 表示 = 原始值 / 10</li>
 *     <li>{@link #getFrequencyMhz()} ：频率（MHz） = kHz / 1000</li>
 * </ul>
 *
 * <p>反射系数 rho = 10^(-rl/20)，驻波比 vswr = (1+rho)/(1-rho)。
 * 当 rl 接近 0 时，vswr 趋近于无穷。</p>
 */
public class VswrEntity {

    private final int frequencyKhz;
    /**
     * Raw return loss in tenths of a dB; every derived value is computed from it and is never
     * cached.
     */
    private final int returnLossTenthDb;

    public VswrEntity(int frequencyKhz, int returnLossTenthDb) {
        this.frequencyKhz = frequencyKhz;
        this.returnLossTenthDb = returnLossTenthDb;
    }

    /** 频率（kHz） */
    public int getFrequencyKhz() {
        return frequencyKhz;
    }

    /** 频率（MHz） */
    public double getFrequencyMhz() {
        return frequencyKhz / 1000.0;
    }

    /** 回波损耗（单位 0.1dB，原始值） */
    public int getReturnLossTenthDb() {
        return returnLossTenthDb;
    }

    /** 回波损耗 dB 表示（原始值 / 10） */
    public double getReturnLossDb() {
        return returnLossTenthDb / 10.0;
    }

    /** 由回波损耗计算的电压驻波比（VSWR），回波损耗不大于 0 时为无穷 */
    public double getVswr() {
        // At 0 or below, rho would be 1 or more, which makes the denominator zero or negative, so
        // infinity is returned instead.
        if (returnLossTenthDb <= 0) {
            return Double.POSITIVE_INFINITY;
        }
        // With a raw value of 200, rho = 10^(-20/20) = 0.1, so VSWR = 1.1 / 0.9 ≈ 1.222.
        double rho = Math.pow(10.0, -getReturnLossDb() / 20.0);
        return (1 + rho) / (1 - rho);
    }

    @Override
    public String toString() {
        return "VswrEntity{freqKhz=" + frequencyKhz
                + ", rl=" + getReturnLossDb() + "dB"
                + ", vswr=" + getVswr() + "}";
    }
}
