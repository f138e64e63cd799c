/*
 * Turns one photo per camera into cropped JPEGs, uploads them one at a time to a recognition
 * server and keeps the food labels each reply returns. An instance comes from FoodIdentifyBuilder,
 * whose builder() call fills in defaults, crops the photos and creates the shared Volley queue.
 * startIdentifyTask sends camera 0; each success or error callback sends the next camera by
 * raising uploadCount. Once uploadCount reaches cameraNumbers, the recorded text is appended to
 * the info file if recording is on, and the finish listener is called. Results are read through
 * getIdentifyResult, with one row of labels per camera.
 */
package com.garnozo.mylibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.garnozo.mylibrary.util.MultiPartStack;
import com.garnozo.mylibrary.util.MultiPartStringRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodIdentify {

	private static String TAG="test";
	/**
	 * Public DCIM directory, resolved once when the class loads; it is the base of every default
	 * path the copy constructor fills in.
	 */
	private static final String FILE_PATH = Environment.getExternalStoragePublicDirectory(    //手机存储位置
				Environment.DIRECTORY_DCIM).getAbsolutePath();  //获取路径

	/**
	 * Same DCIM directory as FILE_PATH, but held per instance; only GetURL reads it.
	 */
	private String dcimPath = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_DCIM).getAbsolutePath();//获取相机放置的路径
	private int[] b1;	//只负责预先分配数组
	private Context context = null;
	private String ipAddress = null;
	private boolean isRecFoodInfo = false;
	private String recFoodInfoPath = null;		//每张图中柜子和水果的种类和数量 存在手机上路径
	private String recFoodInfoFilename = null;
	private String picSavePath = null;		//相机原图存储路径
	private String cutPicSavePath = null;
	private int cameraNumbers = 0;
	/**
	 * Cropped image files, indexed by camera; cutPics rebuilds this array each time it crops.
	 */
	private File  cutFileFiles[];
	private String originalPicsName[] = null;
	private String foodNumbers[][];		//二维数组记录  识别水果种类和数量
	private int[] plasticBags;		//记录个相机对应有多少个塑料袋
	private int uploadCount;		//记录文件该上传相机的第几张图片
	private String plasticLabel="90";	//提供塑料袋的标签
	private StringBuffer SB_pic_info;
	private String iconName_CN[];
	private String iconLabels[];
	/**
	 * startX, startY, scaledWidth and scaledHeight set the crop rectangle CutImage uses; for
	 * portrait photos the width and height are swapped.
	 */
	private int  startX=0 ;
	private int  startY=0 ;
	private int  scaledWidth=1280;
	private int  scaledHeight=380;
 
	private static RequestQueue mSingleQueue;

	private FoodIdentify(){
	}
	/**
	 * Builds the working instance from the builder's blank one, replacing each unset field with a
	 * default, then crops and sets up the queue in otherInit.
	 */
	private FoodIdentify(FoodIdentify other){
		this.context=other.context;
		// If context or ipAddress is null, the constructor returns here: the remaining fields stay
		// unset and no cropping or queue creation happens.
		if(context==null)
			return;
		this.ipAddress=other.ipAddress;
		if(ipAddress==null)
			return;
		this.picSavePath=other.picSavePath;
		if(picSavePath==null)
			picSavePath=FILE_PATH+"/triple/";
		this.cutPicSavePath=other.cutPicSavePath;
		if(cutPicSavePath==null)
			cutPicSavePath=FILE_PATH+"/triple/cut/";
		this.cameraNumbers=other.cameraNumbers;
		if(cameraNumbers==0)
			cameraNumbers=3;
		this.originalPicsName=other.originalPicsName;
		if(originalPicsName==null){
			// There are three default names, one per camera for the default count of 3, so a
			// larger camera count needs its own names.
			originalPicsName=new String[]{"0.jpg","1.jpg","2.jpg"};
		}
		this.recFoodInfoPath=other.recFoodInfoPath;
		if(recFoodInfoPath==null){
			recFoodInfoPath=FILE_PATH+"/triple/cut/info/";
		}
		this.recFoodInfoFilename=other.recFoodInfoFilename;
		if(recFoodInfoFilename==null){
			recFoodInfoFilename="picInfo.txt";
		}
		this.startX=other.startX;
		this.startY=other.startY;
		this.scaledWidth=other.scaledWidth;
		this.scaledHeight=other.scaledHeight;
		this.plasticLabel=other.plasticLabel;
		otherInit();
	}
	/**
	 * Sizes the result arrays for the camera count and crops once at build time; startIdentifyTask
	 * crops again before each upload run.
	 */
	private void otherInit(){
		foodNumbers = new String[cameraNumbers][];
		plasticBags=new int[cameraNumbers];
		uploadCount=0;
		/**先裁剪保存每个相机的图片*/
		cutPics(cameraNumbers,originalPicsName,cutPicSavePath,picSavePath);
		// mSingleQueue is static: the first instance makes it and every later one shares it.
		if(mSingleQueue==null)
			mSingleQueue = Volley.newRequestQueue(context,new MultiPartStack());
	}
	/** 设置是否记录识别信息，并从字符串数组资源中读取标签号和对应的名称 */
	public boolean setRecPicInfo(boolean isRecFoodInfo,int picNameArrayRes){
		// Must run before startIdentifyTask when recording is on, because the reply handler
		// appends to SB_pic_info and looks up iconLabels.
		this.isRecFoodInfo=isRecFoodInfo;
		if(SB_pic_info!=null){
			SB_pic_info=null;
		}
		SB_pic_info=new StringBuffer();
		SB_pic_info.append("识别开始\r\ncoding:utf-8\r\n");
		RegExp regExps = new RegExp();
		// Needs a non-null context; each array entry must contain a run of digits, or replace gets
		// a null label.
		iconName_CN=context.getResources().getStringArray(picNameArrayRes);
		int len=iconName_CN.length;
		iconLabels=new String[len];
		for(int i=0;i<len;i++){
			// The first digit run becomes the label and is removed from the name, so an entry such
			// as "苹果76" gives label "76" and name "苹果".
			iconLabels[i]=regExps.findString("\\d+", iconName_CN[i]);
			iconName_CN[i]=iconName_CN[i].replace(iconLabels[i], "");
		}
		return true;
	}
	/**
	 * Row q holds camera q's labels; it is null if that camera failed or its reply key matched no
	 * picture name, and empty if the reply listed no items.
	 */
	public String[][] getIdentifyResult(){
		return foodNumbers;
	}
	/**
	 * Setters write straight into a blank instance; nothing is checked or defaulted until
	 * builder() copies it.
	 */
	public static class FoodIdentifyBuilder{

		private FoodIdentify myFoodRec;

		public FoodIdentifyBuilder(){
			myFoodRec=new FoodIdentify();
		}
		public FoodIdentifyBuilder setContext(Context context){
			myFoodRec.context=context;
			return this;
		}
		public FoodIdentifyBuilder setIpAddress(String ipAddress){
			myFoodRec.ipAddress=ipAddress;
			return this;
		}
		/**
		 * The names are matched against the reply's top-level key, so they must equal the file
		 * names the server reports, not the cut names.
		 */
		public FoodIdentifyBuilder setCameraNumbers(int cameras,String originalPicNames[]){
			myFoodRec.cameraNumbers=cameras;
			myFoodRec.originalPicsName=originalPicNames;
			return this;
		}
		public FoodIdentifyBuilder setRecFoodInfo(String savePath,String filename){
			myFoodRec.recFoodInfoPath=savePath;
			myFoodRec.recFoodInfoFilename=filename;
			return this;
		}
		public FoodIdentifyBuilder setSavePicPath(String savePicPath){
			myFoodRec.picSavePath=savePicPath;
			return this;
		}
		public FoodIdentifyBuilder setCutPicSavePath(String path){
			myFoodRec.cutPicSavePath=path;
			return this;
		}
		/**
		 * newWidth and newHeight are used for landscape photos; CutImage swaps them for portrait
		 * ones.
		 */
		public FoodIdentifyBuilder setScaledBmpSize(int startX,int startY,int newWidth,int newHeight){
			myFoodRec.startX=startX;
			myFoodRec.startY=startY;
			myFoodRec.scaledHeight=newHeight;
			myFoodRec.scaledWidth=newWidth;
			return this;
		}
		public FoodIdentifyBuilder setPlasticLabel(String label){
			myFoodRec.plasticLabel=label;
			return this;
		}
		public FoodIdentify builder(){
			return new FoodIdentify(myFoodRec);
		}

	}

	/**清空裁剪目录，裁剪原图并保存；原图缺失时用灰色图代替*/
	private void cutPics(int cameraNums,String[] originalPicsName,String cutPicSavePath,String picSavePath){
		// One timestamp is shared by every cut name in a run, so all cameras' files carry the same
		// prefix.
		long time = System.currentTimeMillis();

		File fl = new File(cutPicSavePath);
		// Creates the cut directory if it is missing, otherwise empties it, so only this run's
		// crops remain.
		DelFile(fl);
		String cutNames[] = new String[cameraNums];
		String originalFiles[]= new String[cameraNums];

		for(int i=0;i<cameraNums;i++){
			// Names look like "<millis>cutPic0.jpg", so the camera index stays recoverable from
			// the name.
			cutNames[i]= Long.toString(time)+"cutPic"+i+".jpg";
			originalFiles[i]= picSavePath+originalPicsName[i];
		}
		// Either all photos are present and cropped, or every camera gets a grey placeholder, even
		// if only one photo is missing.
		if(BMPIsExists(originalFiles,cameraNums)){
			for(int i=0;i<cameraNums;i++){
				resize(originalFiles[i],cutNames[i],cutPicSavePath);
			}
			cutFileFiles = new File[cameraNums];
			for(int i=0;i<cameraNums;i++){
				cutFileFiles[i] = new File(cutPicSavePath + cutNames[i]);
			}
		}else{
			for(int i=0;i<cameraNums;i++){
				resizePlaceholder(cutNames[i],cutPicSavePath);
			}
			cutFileFiles = new File[cameraNums];
			for(int i=0;i<cameraNums;i++){
				cutFileFiles[i] = new File(cutPicSavePath + cutNames[i]);
			}
		}
	}
	/**
	 * Checks every camera's file and returns false if any one is missing.
	 */
	private boolean BMPIsExists(String[] originalFiles,int cameraNumbers){
		boolean allExist = true;
		//验证图片文件是否完备
		File originalFilesTest[] = new File[cameraNumbers];
		for(int i=0;i<cameraNumbers;i++){
			originalFilesTest[i] = new File(originalFiles[i]);
			if(!originalFilesTest[i].exists()) allExist = false;
		}

		return allExist;
	}
	private void setIdentifyTask(){
		// Crops again, which clears the cut directory and makes new timestamped names before
		// camera 0 is sent.
		cutPics(cameraNumbers,originalPicsName,cutPicSavePath,picSavePath);
		// IdentityHashMap compares keys by reference, so another "image" key built elsewhere would
		// add a second entry instead of replacing this one.
		Map<String, File> files = new IdentityHashMap<String, File>();
		files.put("image", cutFileFiles[uploadCount]);
		Map<String,String> params = new HashMap<String, String>();
		params.put("c", "comment");
		params.put("a", "add");
		params.put("uid", "1000191");
		params.put("dataid", "1111");
		params.put("message", "你好");
		params.put("datatype", "goodsid");
		// Only the first request carries these form fields; the callbacks send later cameras with
		// empty parameter maps.
		addPutUploadFileRequest(uploadCount,files,params,mResponseListener ,mErrorListener);
	}
	/** 开始识别*/
	public void startIdentifyTask(){
		/**初始化多个变量*/
		if(foodNumbers!=null){
			foodNumbers=null;
		}
		if(plasticBags!=null){
			plasticBags=null;
		}
		// New arrays drop the previous run's rows and plastic counts before the upload chain
		// restarts at camera 0.
		foodNumbers = new String[cameraNumbers][];
		plasticBags=new int[cameraNumbers];
		uploadCount=0;
		setIdentifyTask();
	}
	private onTaskFinishListener taskFinishListener;
	public void setOnTaskFinishListener(onTaskFinishListener listener){
		taskFinishListener=listener;
	}
	/**
	 * taskFinished is called from the upload chain once every camera has been handled, whether it
	 * succeeded or failed.
	 */
	public interface onTaskFinishListener{
		public abstract void taskFinished();
	}

	/** 上传文件到服务器
	 * @param  count
	 * */
    public void addPutUploadFileRequest(final int count,
                                        final Map<String, File> files,
                             final Map<String, String> params, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {

        // With no server address or no success listener, nothing is sent and the chain stops
        // without calling taskFinished.
        if(null == ipAddress || null == responseListener)
            return;
        // A count at or past the camera count ends the chain; the callbacks reach this branch
        // after the last camera, passing an empty file map.
        if(count>= cameraNumbers){
        	if(isRecFoodInfo){
        		String url_txt = recFoodInfoPath+recFoodInfoFilename;
        		File file = new File(url_txt);
    			if (!file.exists()) {
    				makeRoot(recFoodInfoPath);
    				try {
    					file.createNewFile();
    				} catch (Exception e2) {
    					e2.printStackTrace();
    				}
    			}

        		// Appends the text gathered during this run; WritePicInfo then clears the buffer
        		// so the next run starts empty.
        		WritePicInfo(file, true, SB_pic_info.toString().getBytes());
        	}
           taskFinishListener.taskFinished();
            return;
        }
        // ipAddress is used as the whole request URL, not only a host.
        MultiPartStringRequest multiPartRequest = new MultiPartStringRequest(Request.Method.POST
                , ipAddress, responseListener
                , errorListener) {
            @Override
            public Map<String, File> getFileUploads() {
            	return files;
            }

            @Override
            public Map<String, String> getStringUploads() {
                    return params;
            }

        };
        // The request runs asynchronously; its result comes back through responseListener or
        // errorListener.
        mSingleQueue.add(multiPartRequest);
    }
	/** 写画面识别内容 */
	public void WriteFruitMSG(String response){
		RegExp regExp=new RegExp();
		// Collects either "#x=..,y=..,w=..,h=..#" strings or bracketed lists with no nested
		// brackets or braces, so an outer array such as [{...}] is skipped and only inner
		// coordinates like [46,37,259,330] match.
		List<String> locations =regExp.find("#\\w*=\\w*.\\w*,\\w*=\\w*.\\w*,\\w*=\\w*.\\w*,\\w*=\\w*.\\w*#|\\[[^\\[\\]{}]*\\]",response);
		// Matches keys such as "76# in order of appearance, each paired with the location at the
		// same index.
		List<String> labels =regExp.find("\"\\d+#",response);
		// Takes the first quoted ".jpg" name in the reply, such as "0.jpg, which becomes the
		// heading line "0.jpg:".
		String pic_name = regExp.findString("\"\\w+.jpg", response);
		if(pic_name==null)
			pic_name = "null.jpg";	//不加该语句有可能出现空指针
		SB_pic_info.append(pic_name.replace("\"", "")+":\r\n");

		// A location is a "#x=..,y=..,w=..,h=..#" string or a coordinate array such as
		// [46,37,259,330]. The i-th label is paired with the i-th location, so the reply must yield
		// at least as many location matches as labels.
		for(int i=0;i<labels.size();i++){
			String location = locations.get(i).replace("#", "");
			String label = regExp.findString("\\d+", labels.get(i));
			String food_name="";
			// The last entry with a matching label wins; a label with no entry leaves food_name
			// empty, and the line is still written with only the location.
			for(int k =0;k<iconLabels.length;k++){
				if(iconLabels[k].equals(label)){
					food_name = iconName_CN[k];
				}
			}
			// Given {"0.jpg":[{"76#":[46,37,259,330]}]} and an entry labelled 76, this appends the
			// name, a space and "[46,37,259,330]".
			if(food_name!=null && location!=null){
				// 写一个识别的 文件。
				SB_pic_info.append(food_name+" "+location+"\r\n");
			}
		}
	}
	/** 取出果蔬标签
	    传进去个json数组的子项，目标是取到里面的标签号
	    形如{"90#":[46,37,259,330]}
	 **/
	private String GetFruitLabel(String JSONArrayItem) {

		RegExp regExps = new RegExp();
		 // For an item like {"90#":[46,37,259,330]} this finds "90#" and returns "90"; an item
		 // without a digit run followed by "#" makes label null.
		 String label=regExps.findString("\\d+#", JSONArrayItem);
		 label = label.replace("#", "");
		return label;

	}

	/** 回复成功时：
	 * 	1 找到回复对应的那张图，把其中的果蔬标签放到二维数组 foodNumbers 对应的那一行。
        2 统计塑料袋的个数，并把塑料袋标签放到该行的最前面。
        3 上传下一张图。

        {"0.jpg":
        [{"76#":[46,37,259,330]},
        {"78#":[46,37,259,330]},
        {"90#":[46,37,259,330]}]}
	 * */
	Response.Listener<String> mResponseListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {

				JSONObject reply;
				try {
					reply = new JSONObject(response);
				//存取key
				Iterator it = reply.keys();
				// Only the reply's first key is read; it decides which camera row the items belong
				// to.
				String key = it.next().toString();
				for(int q=0;q<cameraNumbers;q++) {

					// A key matching no picture name leaves every row unchanged, but the chain
					// still moves to the next camera below.
					if (key.equals(originalPicsName[q])) {
						if(isRecFoodInfo){
							WriteFruitMSG(response);
						}

						JSONArray itemArray = reply.getJSONArray(originalPicsName[q]);
						int itemCount = itemArray.length();

						// Replaces the camera's row even when the reply is empty, so a zero-item
						// reply gives an empty array rather than null.
						foodNumbers[q] = new String[itemCount];
						b1 = new int[itemCount];
						//当水果数有大于0个时，才能确定有果蔬
						if (itemCount > 0) {
							for (int i = 0; i < itemCount; i++){
								b1 [i]= 100;
							}
							for (int i = 0; i < itemCount; i++) {
								foodNumbers[q][i] = GetFruitLabel(itemArray.get(i).toString());
							}
							// Counts the items carrying the plastic label; otherCount ends up as
							// the number of non-plastic items.
							int bagCount=0;
							int otherCount=foodNumbers[q].length;
							for(int ii=0;ii<foodNumbers[q].length;ii++){
								if(foodNumbers[q][ii].equals(plasticLabel)){
									bagCount++;
									otherCount--;
								}
							}
							if(otherCount!=foodNumbers[q].length)
							{
								// When any bag is present, the row becomes one plastic label
								// followed by the other labels in reply order: [76,90,78,90] with
								// label 90 becomes [90,76,78].
								String row[] = new String[otherCount+1];
								row[0] = plasticLabel;
								int tmp=1;
								for (int h = 0; h < foodNumbers[q].length; h++) {
									if (!foodNumbers[q][h].equals(plasticLabel)) {
										row[tmp] =  foodNumbers[q][h];
										tmp++;
									}
								}
								foodNumbers[q]=null;
								foodNumbers[q] = row;
							}
							// The true bag count is kept here, since the reordered row holds the
							// plastic label only once.
							plasticBags[q]  = bagCount;
						}
					}
				}

				// Uploads are strictly sequential: the next camera is sent only from this success
				// callback or, after an error, from mErrorListener.
				uploadCount++;
				Map<String, File> files = new HashMap<String, File>();
				//绑定图片路径 和文件名
				if(uploadCount<cutFileFiles.length){
					files.put("image", cutFileFiles[uploadCount]);
				}

				Map<String,String> params = new HashMap<String, String>();

					addPutUploadFileRequest(uploadCount, files, params, mResponseListener, mErrorListener);

				} catch (JSONException e) {
					System.out.println("Something wrong...");
					e.printStackTrace();
					// A malformed reply goes through the error path, so the chain still advances
					// rather than stalling.
					mErrorListener.onErrorResponse(new VolleyError(e));
				}

		}
	};

    Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Logs the server's body when there is one; an error with no network response is only
            // counted.
            if(error!=null){
                if(error.networkResponse!=null){
                    Log.e(TAG+"3"," error " + new String(error.networkResponse.data));
                }
            }
            // The failed camera's row stays null and the next camera is uploaded.
            uploadCount++;
            Map<String, File> files = new HashMap<String, File>();
            // Same advance step as in the success listener, so one failed camera does not stop the
            // rest.
            if(uploadCount<cutFileFiles.length){
                files.put("image", cutFileFiles[uploadCount]);
            }
            addPutUploadFileRequest(uploadCount, files, new HashMap<String, String>(), mResponseListener, mErrorListener);
        }
    };

	private void resize(String originalFile,String cutFile,String cutPath ) {
        // decodeFile returns null for a file that cannot be decoded.
        Bitmap decoded = BitmapFactory.decodeFile(originalFile);
        if(decoded == null){	// an unreadable photo gets the placeholder, as a missing one does
            resizePlaceholder(cutFile,cutPath);
            return;
        }
        // The cropped bitmap, or the original when no crop applies, is written under the cut name.
        saveBitmap(CutImage(decoded),cutFile,cutPath);

	}
	//当相机中照片缺失时
	private void resizePlaceholder(String cutFile,String cutPath ) {
        // createBitmap reads width*height = 500*400 = 200000 entries, so the array must hold at
        // least that many; each pixel takes opaque grey 0xff808080 as its ARGB colour.
        int[] xyColor = new int[200020];
		for(int i=0;i<xyColor.length;i++){
			xyColor[i] = 0xff808080;
		}
        Bitmap placeholder = Bitmap.createBitmap(xyColor, 500, 400,
				Bitmap.Config.ARGB_4444);
        saveBitmap(CutImage(placeholder),cutFile,cutPath);

	}


	private Bitmap  CutImage(Bitmap bitmap)
	{
		if (bitmap == null)
		{
			return null;
		}
		// Crops only when the shorter side exceeds scaledWidth; with defaults, 4000x3000 gives a
		// 1280x380 crop at (0,0), while 1920x1080 and the 500x400 placeholder are kept whole.
		if (Math.min(bitmap.getHeight(), bitmap.getWidth()) > scaledWidth)
		{
			Bitmap result = null;
			int height = bitmap.getHeight();
			int width = bitmap.getWidth();
			if (height > width)
			{
				// The region must lie inside the bitmap, since createBitmap throws if startX plus
				// the width, or startY plus the height, goes past its edge.
				result =  Bitmap.createBitmap(bitmap, startX, startY, scaledHeight, scaledWidth);
			}
			else
			{
				result =  Bitmap.createBitmap(bitmap, startX, startY, scaledWidth, scaledHeight);
			}
			return result;
		}
		else
		{
			return bitmap;
		}
	}

	/**
	 * 保存方法
	 */
	private void saveBitmap(Bitmap bmp,String cutFile,String cutPath) {


		// Makes the directory first, so the stream can open a file in a newly created path.
		File f = createFile(cutFile,cutPath);
		try {

			FileOutputStream out = new FileOutputStream(f);
			// JPEG at quality 100; an IOException is printed and the crop is then missing for that
			// camera.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}


	}

    /**
     * Joins the directory and file name without adding a separator.
     */
    private static File createFile(String fileName,String dirPath) {
        File file = null;
        makeRoot(dirPath);
        try {
            file = new File(dirPath + fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }
	/**
	 * 写画面识别信息*/
	public void WritePicInfo(File file,boolean append,byte[] buffer)
	{
		// Whichever branch runs, and even after a write error, SB_pic_info is emptied once this
		// method ends.
		RandomAccessFile rFile = null ;
		FileOutputStream out = null;
		try {
			if(append)
			{
				// Seeking to the current length makes the write an append, leaving earlier runs'
				// text in place.
				rFile = new RandomAccessFile(file,"rw");
				rFile.seek(rFile.length());
				rFile.write(buffer);
			}
			else
			{
				// Without append, the stream truncates the file before writing.
				out = new FileOutputStream(file) ;
				out.write(buffer);
				out.flush();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if(rFile!=null)
				{
					rFile.close();
				}
				if(out!=null)
				{
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		// 写完后，清空stringBuffer
		SB_pic_info.setLength(0);
	}

	/**
	 * Overwrites the file with the message's bytes in the platform default charset.
	 */
	private void writeFileSdcard(String fileName,String message){
		try {


			FileOutputStream fout = new FileOutputStream(fileName);
			byte[] bytes = message.getBytes();

			fout.write(bytes);
			fout.close();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}



	/**
	 * Creates any missing parent directories; errors are ignored.
	 */
	private static void makeRoot(String filePath)
	{
		File file = null;
		try{
			file = new File(filePath);
			if(!file.exists())
			{
				file.mkdirs();
			}

		}catch(Exception e){}
	}

	/**
	 * Returns the contents of DCIM/triple/IPaddress.txt; on first use it creates the folder and an
	 * empty file and returns "".
	 */
	public String GetURL(){
		String res="";

		String triplePath = dcimPath+"/triple/";
		String url_txt = dcimPath+"/triple/IPaddress.txt";

		File tripleDir = new File(triplePath);
		if (!tripleDir.exists()) {
			try {
				tripleDir.mkdir();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		File urlFile = new File(url_txt);
		if (!urlFile.exists()) {
			try {
				urlFile.createNewFile();
				writeFileSdcard(url_txt, res);
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			try {
				FileInputStream fin = new FileInputStream(url_txt);
				// available() gives the size of the buffer, and one read call fills it.
				int length = fin.available();
				byte [] buffer = new byte[length];
				fin.read(buffer);
				// Decoded as UTF-8 and not trimmed, so a trailing newline in the file stays in the
				// returned string.
				res = EncodingUtils.getString(buffer, "UTF-8");
				fin.close();
			} catch (Exception e) {

				e.printStackTrace();
			}

		}

		return res;
	}
	/*** 文件夹不存在就创建，存在就删掉里面的文件
	 */
	private boolean DelFile(File filepath){

		// Returns false after creating a missing directory and true after emptying an existing
		// one.
		if(!filepath.exists())
		{

			try {
				filepath.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}else{

			DelFiles(filepath);
			return true;
		}


	}

	/**
	 * Deletes files only; subdirectories stay in place but are emptied recursively, so files under
	 * nested folders such as the default info folder are removed too.
	 */
	private void DelFiles(File file){
		if(file.isFile()){
			file.delete();
			return;
		}
		if(file.isDirectory()){
			File[] childFiles = file.listFiles();
			if(childFiles == null || childFiles.length == 0){
				return;
			}
			for(int i=0 ; i<childFiles.length; i++){
				DelFiles(childFiles[i]);
			}
		}
	}

	/**
	 * 正则表达式类
	 */
	private class RegExp{
		/**
		 * 是否匹配
		 */
		public boolean match(String reg,String str){
			return Pattern.matches(reg, str);
		}
		/**
		 * 找到所有匹配的字符串
		 */
		public List<String> find(String reg,String str){
			// Returns every non-overlapping match in order, or an empty list.
			Matcher matcher = Pattern.compile(reg).matcher(str);
			List<String> list=new ArrayList<String>();
			while(matcher.find()){
				list.add(matcher.group());
			}
			return  list;
		}
		/**
		 * 找到第一个匹配的字符串
		 */
		public String find(String reg,String str,int index){
			// Returns the requested group of the first match, or null when nothing matches.
			Matcher matcher=Pattern.compile(reg).matcher(str);
			if(matcher.find()){
				return matcher.group(index);
			}
			else
				return null;
		}
		/**
		 * 取第一个值
		 */
		public String findString(String reg,String str){
			// Returns the first full match, or null when there is none, so callers must handle
			// null.
			String returnStr=null;
			List<String> list=find(reg, str);
			if(list.size()!=0){
				returnStr=list.get(0);
			}
			return returnStr;
		}
	}
}
