/*
 * Accumulates one workout session in a single shared instance. Repeated update(cycles) calls use
 * the wall-clock time between calls to add to elapsed time, distance, a smoothed speed and
 * calories. setPulse sorts heart-rate readings into six zones relative to a configured limit.
 * growspeedFlag counts consecutive no-contact reports, and after three of them speed reads as zero
 * and calories stop growing. Set gear and the pulse limit before update and setPulse so their
 * values apply. clear resets the session totals but not gear, limit, speedFlag or sport time.
 */
package com.oblalor.ble;

import android.util.Log;

import java.util.LinkedList;

public class WorkoutData {

    /**
     * 时长
     */
    private double time = 0;
    private int sporttime = 0;

    /**
     * 系统时间
     */
    private long sysTime = 0;

    /**
     * 速度
     */
    private double speed = 0;

    /**
     * 距离
     */
    private int dist = 0;

    /**
     * 卡路里
     */
    private double calorie = 0;

    /**
     * 脉搏
     */
    private int pulse = 0;

    /**
     * 最大脉搏
     */
    private int maxPulse = 0;

    /**
     * 最小脉搏
     */
    private int minPulse = 0;

    /**
     * 平均脉搏
     */
    private int avgPulse = 0;

    /**
     * 其他脉搏区间
     */
    private int otherArea = 0;

    /**
     * 简单脉搏区间
     */
    private int simpleArea = 0;

    /**
     * 减脂脉搏区间
     */
    private int fatArea = 0;

    /**
     * 有氧脉搏区间
     */
    private int aerobicArea = 0;

    /**
     * 无氧脉搏区间
     */
    private int anaerobicArea = 0;

    /**
     * 警报脉搏区间
     */
    private int redArea = 0;

    /**
     * 所有脉搏值总和
     */
    private int totalPulse = 0;

    /**
     * 总的计算的心跳数
     */
    private int counter = 0;
    private int userWeight;

    private double result = 1748.7;
    /*
     *   代谢当量 MET
     * */
    private double met = 3.50;

    /*
     *   最近几次的速度，用于求平均值
     * */
    public LinkedList<Double> speeds = new LinkedList<Double>();
    private int num = 0;
    /**
     * Reference pulse for the zone cut-offs at 50, 60, 70, 80 and 90 percent; while it is 0, every
     * non-negative pulse lands in the red zone.
     */
    private double userLimtitPulse;
    /**
     * Selects the MET row in update; values above 7 match no row, so met keeps its previous value.
     */
    private int gear;
    private static WorkoutData singleton;
    /**
     * Static, so it survives clear and is shared by every caller.
     */
    private static int speedFlag = 0;

    /**
     * 构造方法
     */
    private WorkoutData() {

    }

    /**
     * 获取实例
     *
     * @return
     */
    public static WorkoutData getInstance() {
        // Created on first call; later calls return the same object.
        if (singleton == null) {
            singleton = new WorkoutData();
        }
        return singleton;
    }

    /**
     * 获取运动时间
     *
     * @return
     */
    public int getSportTime() {
        return sporttime;
    }

    public void setSportTime(int sportTime) {
        this.sporttime = sportTime;
    }

    /**
     * 获取运动时间
     *
     * @return
     */
    public long time() {
        return (long) time;
    }

    /**
     * 获取速度
     *
     * @return
     */
    public double speed() {
        // Once speedFlag reaches 3, 0 is returned without changing the stored speed.
        if (speedFlag < 3) {
            return this.speed;
        } else {
            return 0;
        }

    }

    /**
     * 获取距离
     *
     * @return
     */
    public int dist() {
        return dist;
    }

    /**
     * 获取运动卡路里
     *
     * @return
     */
    public double calorie() {
        return calorie;
    }

    public void setGear(int gears) {
        this.gear = gears;
    }

    public void setUserLimtitPulse(double userLimtitPulse) {
        this.userLimtitPulse = userLimtitPulse;
    }

    /**
     * 获取脉搏
     *
     * @return
     */
    public int pulse() {
        return pulse;
    }

    /**
     * 获取脉搏区间-其他
     *
     * @return
     */
    public int getOtherArea() {
        return otherArea;
    }

    /**
     * 获取脉搏区间-简单
     *
     * @return
     */
    public int getSimpleArea() {
        return simpleArea;
    }

    /**
     * 获取脉搏区间-减脂
     *
     * @return
     */
    public int getFatArea() {
        return fatArea;
    }

    /**
     * 获取脉搏区间-有氧
     *
     * @return
     */
    public int getAerobicArea() {
        return aerobicArea;
    }

    /**
     * 获取脉搏区间-无氧
     *
     * @return
     */
    public int getAnaerobicArea() {
        return anaerobicArea;
    }

    /**
     * 获取脉搏区间-警报
     *
     * @return
     */
    public int getRedArea() {
        return redArea;
    }

    public int getCounter() {
        return counter;
    }

    /**
     * 更新数据
     */
    public void update(int cycles) {

        long now = System.currentTimeMillis();
        // The first call after creation or clear has no earlier timestamp, so it only records now.
        if (sysTime != 0) {

            // 计算距离
            float timeSpan = (float) ((now - sysTime) / 1000.0);
            time += timeSpan;
            Log.e("WorkoutData", "cycles=" + cycles);

            // Each cycle counts as 3 units, truncated: 2 cycles give 6.
            int dis = (int) (cycles * 0.25 * 12);

            // Equals dis*3.6/timeSpan*1.25; 6 units over 1.0 s gives 27.
            speed = dis / 1000.0 * 3600.0 / timeSpan * 1.25;// 速度

            // 过滤异常大速度
            if (speed < 50) {
                speeds.add(speed);
            }

            // Adding then trimming keeps at most the three newest accepted samples.
            if (speeds.size() > 3) {
                speeds.removeFirst();
            }

            // Replaced by the window mean, e.g. 27, 13.5 and 18 give 19.5.
            speed = 0;
            for (Double d : speeds) {
                speed += d;
            }
            speed = speed / speeds.size();

            // With speed 0 the table below also yields met 0, so no calories accrue, though
            // distance still grows.
            if (speedFlag >= 3) {
                speed = 0;
                met = 0;
            }

            dist += dis;// 里程数

            result = 1748.7;

            // MET rises with gear band and speed band (below 10, 10 to below 20, 20 and up); speed
            // exactly 0 gives 0, and gear 5 at 15 gives 7.
            if (gear <= 2) {
                if (speed < 10d && speed > 0) {
                    met = 3.0d;
                } else if (speed < 20d && speed >= 10d) {
                    met = 3.0d;
                } else if (speed == 0) {
                    met = 0d;
                } else {
                    met = 5.5d;
                }
            } else if (gear > 2 && gear <= 4) {
                if (speed < 10d && speed > 0) {
                    met = 3d;
                } else if (speed < 20d && speed >= 10d) {
                    met = 5.5d;
                } else if (speed == 0) {
                    met = 0d;
                } else {
                    met = 7d;
                }
            } else if (gear > 4 && gear <= 6) {
                if (speed < 10d && speed > 0) {
                    met = 5.5d;
                } else if (speed < 20d && speed >= 10d) {
                    met = 7d;
                } else if (speed == 0) {
                    met = 0d;
                } else {
                    met = 10.5d;
                }
            } else if (gear > 6 && gear <= 7) {
                if (speed < 10d && speed > 0) {
                    met = 7d;
                } else if (speed < 20d && speed >= 10d) {
                    met = 10.5d;
                } else if (speed == 0) {
                    met = 0d;
                } else {
                    met = 12.5d;
                }
            }
            System.out.println("haha" + met);
            // Calories grow only when this call covered distance, by result*met/24 per hour of
            // timeSpan; met 5.5 over 1 s adds about 0.111.
            if (dis != 0) {
                calorie = calorie + result * met / 24 * timeSpan / 3600;
            }
            System.out.println("calorie" + calorie);
        }
        sysTime = now;
    }

    /**
     * 清空
     */
    public void clear() {
        System.out.println("clear");
        time = 0;
        sysTime = 0;
        speed = 0;
        dist = 0;
        calorie = 0;
        pulse = 0;
        maxPulse = 0;
        minPulse = 0;
        avgPulse = 0;
        otherArea = 0;
        simpleArea = 0;
        fatArea = 0;
        aerobicArea = 0;
        anaerobicArea = 0;
        redArea = 0;
        totalPulse = 0;
        counter = 0;
        speeds.clear();
    }

    /**
     * 处理脉搏
     *
     * @param pulse
     */
    private void processPulse(int pulse) {
        totalPulse += pulse;
        if (pulse > maxPulse) {
            maxPulse = pulse;
        }
        if (pulse < minPulse) {
            minPulse = pulse;
        }
        // 其他
        if (pulse < userLimtitPulse * 0.5) {
            otherArea++;
            counter++;
        }
        // 简单
        else if (pulse >= userLimtitPulse * 0.5
                && pulse < userLimtitPulse * 0.6) {
            simpleArea++;
            counter++;
        }
        // 减脂
        else if (pulse >= userLimtitPulse * 0.6
                && pulse < userLimtitPulse * 0.7) {
            fatArea++;
            counter++;
        }
        // 有氧
        else if (pulse >= userLimtitPulse * 0.7
                && pulse < userLimtitPulse * 0.8) {
            aerobicArea++;
            counter++;
        }
        // 无氧
        else if (pulse >= userLimtitPulse * 0.8
                && pulse < userLimtitPulse * 0.9) {
            anaerobicArea++;
            counter++;
        }
        // 警报
        else if (pulse >= userLimtitPulse * 0.9) {
            redArea++;
            counter++;
        }
    }

    /**
     * 获取脉搏
     *
     * @return
     */
    public int getPulse() {
        return pulse;
    }

    /**
     * 设置脉搏
     *
     * @param pulse
     */
    public void setPulse(int pulse) {
        // Every call is counted, so repeating one reading counts it twice.
        this.pulse = pulse;
        processPulse(this.pulse);
    }


    public double getSpeed() {
        return speed;
    }

    /**
     * The next timed update recomputes speed from the window, ignoring this value.
     */
    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getCalorie() {
        return calorie;
    }

    /**
     * update keeps adding to whatever total is set here.
     */
    public void setCalorie(double calorie) {
        this.calorie = calorie;
    }

    public int getDist() {
        return dist;
    }

    public void setDist(int dist) {
        this.dist = dist;
    }

    /**
     * false increments the shared counter and true resets it; three false reports in a row hide
     * speed until contact returns.
     */
    public void growspeedFlag(boolean contact) {
        if (!contact) {
            speedFlag += 1;
        } else {
            speedFlag = 0;
        }
    }
}
