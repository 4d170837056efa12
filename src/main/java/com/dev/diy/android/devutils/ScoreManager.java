package com.dev.diy.android.devutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.dev.diy.android.config.AppConfig;
import com.dev.diy.android.devmain.DevInstance;

import java.io.File;
import java.io.IOException;

public class ScoreManager {
	private Context context;
	private String scoreDir;

	public ScoreManager(Context context) {
		this.context = context;
		scoreDir = AppConfig.dataDir + "/"
				+ this.context.getPackageName().toString().
				substring(this.context.getPackageName().toString().indexOf(".") + 1,this.context.getPackageName().length());
		initScoreFile();
	}
	private void initScoreFile() {
		SharedPreferences preferences = context.getSharedPreferences("spname", Context.MODE_PRIVATE);
		int getScore = preferences.getInt("score", AppConfig.defaultScore);
		File file = new File(scoreDir);
		File fileFile = new File(file.getAbsoluteFile() + "/devscore.dev");
		try {
			if (!file.exists()) {
				file.mkdirs();
				fileFile.createNewFile();
				getScore = AppConfig.defaultScore;
				Editor editor = preferences.edit();
				editor.putInt("score", getScore);
				editor.commit();
				byte[] ScoreInf = String.valueOf(0).getBytes();
				FileUtil.saveBytes(ScoreInf, fileFile);
				return;
			} else if(!fileFile.exists()){
				fileFile.createNewFile();
				getScore = AppConfig.defaultScore;
				Editor editor = preferences.edit();
				editor.putInt("score", getScore);
				editor.commit();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	// 得到游戏积分，本地sp和sd卡互验
	public int getScore() {
		SharedPreferences preferences = context.getSharedPreferences("spname", Context.MODE_PRIVATE);
		int getScore = preferences.getInt("score", AppConfig.defaultScore);
		if (getScore == AppConfig.defaultScore||getScore == 0) {// 如果sp没有积分数据重新从核实data内容，
			File file = new File(scoreDir);
			File fileFile = new File(file.getAbsoluteFile() + "/devscore.dev");
			try {
				if (!file.exists() && !fileFile.exists()) {
					file.mkdirs();
					fileFile.createNewFile();
					getScore = AppConfig.defaultScore;
				} else {
					String value = new String(FileUtil.getInstance().readBytes(
							fileFile));
					if (value == null || value.equals("")) {
						value = "0";
					}
					int returnplus = Integer.valueOf(value);// 当sp丢失时，从sd卡取出游戏积分
					if (returnplus > getScore) { // 取sp与sd卡中较大的积分
						getScore = returnplus;
					}
				}
				Editor editor = preferences.edit();
				editor.putInt("score", getScore);// 如果丢失立刻填充sp中积分数据
				editor.commit();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return getScore;
	}
	public void setScoreParam(float scoreParam) {
		SharedPreferences preferences = context.getSharedPreferences("spname", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putFloat("scoreParam", scoreParam);
		editor.commit();
	}
	public void addScore(int score) {
		SharedPreferences preferences = context.getSharedPreferences("spname", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		int nowScore = getScore();
		if (DevInstance.isDevOpenIntegralWallScore || DevInstance.isDevIntegraWallOrNormalGE) {
			if(nowScore + score>=0){
				editor.putInt("score", nowScore + score).commit();
				// 同步写入sd卡中的积分文件
				File file = new File(scoreDir + "/" + "devscore.dev");
				FileUtil.saveBytes(String.valueOf(nowScore + score).getBytes(), file);
			}else{
				editor.putInt("score", 0).commit();
				File file = new File(scoreDir + "/" + "devscore.dev");
				FileUtil.saveBytes(String.valueOf(0).getBytes(), file);
			}
			
		}
	}
	// 更改按钮显示单位名称
	public void setButtonUnit(String button) {
		SharedPreferences preferences = context.getSharedPreferences("spname", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("buttonunit", button);
		editor.commit();
	}
	public int getDefaultScore() {
		return AppConfig.defaultScore;
	}
	public void setScore(int score) {
		SharedPreferences preferences = context.getSharedPreferences("spname", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt("score", score).commit();
		// sd卡中的积分文件写入0
		File file = new File(scoreDir + "/" + "devscore.dev");
		FileUtil.saveBytes(String.valueOf(0).getBytes(), file);
	}
	public float getScoreParam() {
		SharedPreferences preferences = context.getSharedPreferences("spname", Context.MODE_PRIVATE);
		float scoreParam = preferences.getFloat("scoreParam", 1);
		return scoreParam;
	}
	public void setScoreIfEmpty(int score) {
		int nowScore = getScore();
		if (nowScore == 0) {
			setScore(score);
		}
	}
	public String getButtonUnit() {
		SharedPreferences preferences = context.getSharedPreferences("spname", Context.MODE_PRIVATE);
		String buttonUnit = preferences.getString("buttonunit", "\u91d1\u5e01");
		return buttonUnit;
	}
}
