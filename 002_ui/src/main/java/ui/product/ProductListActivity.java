/*
 * Shows a paged, filterable product search list. Filter popups are built from the city and class
 * databases plus fixed sort and filter options, and each choice sets a string field that loadList
 * sends, with the search text, to the server's Product/getProList endpoint on a worker thread. The
 * response is posted back to mainhandler, whose success callback parses the delimited text into
 * maps in productList, which SearchAdapter renders; it also starts background downloads of missing
 * thumbnails that refresh the list when they finish. A new search or filter resets pageNo to 1 so
 * the next response replaces the list, pull-up keeps pageNo so the next page is appended, and
 * loadSeq lets only the latest request's response through. A selection mode and a fixed first-five
 * rule both hand names, IDs and mobiles to SendMessageActivity.
 */
package ui.product;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.calverio.GlobalApp;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldevel.ExpandTabView.ExpandTabView;
import com.zaldevel.ExpandTabView.ViewCity;
import com.zaldevel.ExpandTabView.ViewScreen;
import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.OssHelper;
import com.zaldevel.jzplatform.R;

import data.adapter.SearchAdapter;
import data.database.CitysDBUtil;
import data.database.ClassDBUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ui.member.SendMessageActivity;

public class ProductListActivity extends BaseActivity {
	/**
	 * Popup views in tab order (city, class, sort, filter); getPositon uses an index in this list
	 * as the tab position for titles.
	 */
	private ArrayList<View> mViewArray = new ArrayList<View>();
	/**
	 * Rows shown by the adapter, one map per member with keys SysID, Name, Type, Show, Mobile,
	 * Total, Rank (only for ranks 1 to 3) and ProList; the same list object is handed to
	 * SearchAdapter, so it is cleared and refilled in place rather than replaced.
	 */
	private List<Map<String,Object>> productList=new ArrayList<Map<String,Object>>();
	private ExpandTabView expandTabView;
	private ViewCity viewCity,viewType,viewScreen;
	private ViewScreen viewZslx;
	private TextView tvBack,tvSearch,tvZylx,tvZdlx,tvCancel,tvEnter;
	private EditText etSearch;
	private PullToRefreshListView lvMyList;
	private SearchAdapter adapter;
	/**
	 * pageNo is the next page to request: reset to 1 for a fresh search, and raised by one after
	 * each response that has data, so a pull-up asks for the following page of pageSize rows.
	 */
	private int pageSize=10,pageNo=1;
	/**
	 * Counts loadList calls on the main thread; only the response of the latest call is handled.
	 */
	private int loadSeq=0;
	HttpHandler mainhandler = null;
	/**
	 * Request filters; an empty string is sent as-is and means no filter on that field. proType
	 * and memberType use "1" and "2" for the two choices and "3" when the multi-choice dialog
	 * leaves both or neither ticked.
	 */
	private String cityNo="",classes="",screenPrice="",screenTotal="",screenPopu="",proType="",memberType="",intentCity="",intentProType="";
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.product_list);
        etSearch=(EditText)findViewById(R.id.etSearch);
        Intent intent = getIntent();
		// A non-empty ProType extra presets the rent/sell filter: "出租" gives "1", "出售" gives "2",
		// and any other value leaves proType empty.
		if(intent.getStringExtra("ProType")!=null&&!"".equals(intent.getStringExtra("ProType"))){
			intentProType=intent.getStringExtra("ProType");
			            if("出租".equals(intentProType)){
			            	proType="1";
            }
			            if("出售".equals(intentProType)){
			            	proType="2";
            }
        }
		initView();
        initVaule();
        initListener();
        init();
		reselfList();
        mainhandler = new HttpHandler(new HandlerCallback() {
			@Override
			public void mHandlerSuccess(Object obj, final int returnCode) {
				// Page 1 means a fresh search, so earlier rows are dropped before the new ones are
				// appended; later pages are appended to what is already shown.
				if(pageNo==1){
					productList.clear();
				}
				if(!obj.toString().equals("noData") && !obj.toString().equals("")){
					// The body holds member records separated by ", ,"; each record has fields
					// separated by "# #", split with a limit of 7 so the seventh field keeps its
					// own "#" separators for the product list.
					String[] parents=obj.toString().split(", ,");
					// Downloads are only allowed to land inside this directory; see isInsideDir
					// below.
					File productDir=new File(BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir, "/product"));
					if(parents.length>0){
					    for(int i=0;i<parents.length;i++){	
					        String[] items=parents[i].split("# #", 7);
					        Map<String,Object> map=new HashMap<String,Object>();
							final String userSysId=items[0];
                            map.put("SysID", items[0]);
					        map.put("Name", items[1]);
                            map.put("Type", items[3]);
                            map.put("Show", "0");
                            map.put("Mobile", items[5]);
							// The score is scaled by 1/20 and shown with at most one decimal: "90"
							// gives 90/20 = 4.5 and shows "4.5", while "100" gives 5.0 and shows
							// "5" because the "#.#" pattern drops a trailing zero. An empty, zero
							// or negative score shows "0".
							String total=items[4];
							if("".equals(total)){
								map.put("Total", "0");
							}else{
								Double d=Double.parseDouble(total);
								if(d>0.0){
									DecimalFormat df=new DecimalFormat("#.#");
									map.put("Total",df.format(d/20.0)+"");
								}else{
									map.put("Total", "0");
								}
							}
							// Ranks "3", "2" and "1" get a bracketed label; any other value puts
							// no Rank key in the map.
							String rank=items[2];
							if("3".equals(rank)){
	                            map.put("Rank", "[钻石]");
	                        }
							if("2".equals(rank)){
	                            map.put("Rank", "[白金]");
	                        }
							if("1".equals(rank)){
	                            map.put("Rank", "[会员]");
	                        }
					        // Products inside a record are separated by "#"; each has
					        // comma-separated fields split with a limit of 7, and only entries
					        // with exactly seven parts are kept. Part 4 is not stored, part 5 is
					        // the photo file name and part 6 the product ID.
					        String[] pros=items[6].split("#");
					        List<Map<String,String>> prolist=new ArrayList<Map<String,String>>();
					        if(pros.length>0){
							    for(int j=0;j<pros.length;j++){
							    	String[] pro=pros[j].split(",", 7);
							    	if(pro.length==7){
							    		Map<String,String> promap=new HashMap<String,String>();
							    		promap.put("ProductName", pro[0]);
							    		promap.put("ProductPrice", pro[1]);
							    		promap.put("ProductUnit", pro[2]);
							    		promap.put("ProductType", pro[3]);
							    		promap.put("ProductID", pro[6]);
							    		prolist.add(promap);
							    		// PhotoPath is the local path under the member's folder;
							    		// the thumbnail actually fetched and checked is the same
							    		// path with an "s" appended.
							    		String filepath=BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir, "/product/"+userSysId)+pro[5];
							    		promap.put("PhotoPath", filepath);
	    	                            final File sf=new File(filepath+"s");               	                            	
								    	// Downloads only when the thumbnail is absent and its
								    	// canonical path stays under productDir, so a file name in
								    	// the response that resolves outside that directory is
								    	// never written.
								    	if(!sf.exists() && isInsideDir(productDir, sf)){
										    OssHelper osshelper=OssHelper.getOssHelper();
											OSSFile ossFile = osshelper.getOSSService().getOssFile(osshelper.getBucket(), "product/"+userSysId+"/"+pro[5]+"s");
	    	                                // The download runs in the background; on success the
	    	                                // refresh is posted to mainhandler so the adapter is
	    	                                // notified on the main thread, and rows whose file is
	    	                                // now present can show it.
	    	                                ossFile.downloadToInBackground(filepath+"s", new GetFileCallback() {
	    	                                    @Override
	    	                                    public void onSuccess(String objectKey, String filePath) {
	    	                                        mainhandler.post(new Runnable() {
	    	                                            @Override
	    	                                            public void run() {
	    	                                                adapter.notifyDataSetChanged();
	    	                                            }
	    	                                        });
	    	                                    }
	    									@Override
											public void onFailure(String objectKey, OSSException exception) {
												Log.d("OSSFile", "图片下载失败"+exception.getMessage());
												// Removes any partly written file so the next load
												// sees it as missing and tries again.
												if(sf.exists()){
													sf.delete();
												}
											}
											@Override
											public void onProgress(String objectKey, int currentSize, int totalSize) {
											}
	    	                                });
								    	}
							    	}
							    }
					        }
                            map.put("ProList", prolist);
                            productList.add(map);
					    }
					    // Only reached when the split produced at least one record, so an empty or
					    // "noData" body leaves pageNo unchanged and a later pull-up asks for the
					    // same page again.
					    pageNo++;
				    }
				}
				// Runs for empty responses too, so the pull indicator and progress dialog always
				// close once a response is handled.
				lvMyList.onRefreshComplete();
				adapter.notifyDataSetChanged();
				hiddenProgress();
			}
			@Override
			public void mHandlerFair(boolean ifHideProgress) {
				lvMyList.onRefreshComplete();
	    		hiddenProgress();
			}
        });		
        loadList();
        // When opened with a non-empty "Main" extra, the keyboard is shown on the search box
        // straight away.
        if(intent.getStringExtra("Main")!=null&&!"".equals(intent.getStringExtra("Main"))){
        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
            imm.showSoftInput(etSearch, 0);  
        }
    }
	private void init(){
		lvMyList=(PullToRefreshListView)findViewById(R.id.lvMyList);
	    tvBack=(TextView)findViewById(R.id.tvBack);
	    tvBack.setOnClickListener(new View.OnClickListener(){
	    	@Override
			public void onClick(View v) {
	    		finish();
	    	}
	    });
	    tvSearch=(TextView)findViewById(R.id.tvSearch);
	    tvSearch.setOnClickListener(new View.OnClickListener(){
	    	@Override
			public void onClick(View v) {
	    		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
			    // A new search always starts from page 1, so the response replaces the current
			    // rows.
			    pageNo=1;
			    loadList();
	    	}
	    });
	    etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
	        @Override  
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
	            if (actionId == EditorInfo.IME_ACTION_DONE) {  
	            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
				    pageNo=1;
				    loadList();
	            }  
	            // Returning false lets the editor run its default handling after the search is
	            // started.
	            return false;  
	        }  
	    });
	    tvZylx=(TextView)findViewById(R.id.tvZylx);
	    tvZdlx=(TextView)findViewById(R.id.tvZdlx);
	    tvEnter=(TextView)findViewById(R.id.tvEnter);
	    tvCancel=(TextView)findViewById(R.id.tvCancel);
	    tvZdlx.setOnClickListener(new View.OnClickListener(){
	    	@Override
			public void onClick(View v) {		    	
		        new AlertDialog.Builder(ProductListActivity.this)
            .setTitle("小贴士")
            .setMessage("指定联系是在搜索结果中指定选择前5位作为联系人群体询价哦")                
            .setPositiveButton("好的", new DialogInterface.OnClickListener() {                         
            	@Override
                public void onClick(DialogInterface dialog, int which) {                  
            		 // Takes at most the first five rows in list order and joins each field with a
            		 // trailing comma; two rows named A and B give Names "A,B,". An empty list
            		 // only shows a toast.
            		 if(productList!=null&&productList.size()>0){
            			 String names="",ids="",mobiles="";
			             for(int i=0;i<productList.size();i++){
			            	 if(i>=5) break;
			            	 Map<String,Object> map=productList.get(i);
			            	 names+=map.get("Name").toString()+",";
			            	 ids+=map.get("SysID").toString()+",";
			            	 mobiles+=map.get("Mobile").toString()+",";
			             }
			             Intent intent = new Intent();
			             intent.putExtra("Names",names);	
			             intent.putExtra("Ids",ids);
			             intent.putExtra("Mobiles",mobiles);
			             intent.setClass(ProductListActivity.this,SendMessageActivity.class);
			             startActivity(intent);
		             }else{
		            	 Toast.makeText(ProductListActivity.this, "还没有查询结果", Toast.LENGTH_SHORT).show();
		             }       
                }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .show();
	    	}
	    });
	    tvZylx.setOnClickListener(new View.OnClickListener(){
	    	@Override
			public void onClick(View v) {
	    		Toast.makeText(ProductListActivity.this, "选择最多5个企业或个人，向对方群发消息", Toast.LENGTH_SHORT).show();
	    		tvZylx.setVisibility(View.GONE);
	    		tvZdlx.setVisibility(View.GONE);
	    		tvEnter.setVisibility(View.VISIBLE);
	    		tvCancel.setVisibility(View.VISIBLE);
	    		// Enters selection mode: the adapter shows check boxes, and tvEnter/tvCancel
	    		// replace the two contact buttons until one of them is pressed or a reload resets
	    		// the mode.
	    		adapter.setCheck(true);
	    		adapter.notifyDataSetChanged();
	    	}
	    });
	    tvEnter.setOnClickListener(new View.OnClickListener(){
	    	@Override
			public void onClick(View v) {
	    		// The checked rows come from the adapter, whose maps use MSysID rather than SysID
	    		// for the member ID; only the first five are sent even if more are checked.
	    		List<Map<String, String>> checklist=adapter.getCheckList();
	    		if(checklist.size()>0){
		    		String names="",ids="",mobiles="";
		            for(int i=0;i<checklist.size();i++){
		            	 if(i>=5) break;
		            	 Map<String,String> map=checklist.get(i);
		            	 names+=map.get("Name")+",";
		            	 ids+=map.get("MSysID")+",";
		            	 mobiles+=map.get("Mobile")+",";
		            }
		            Intent intent = new Intent();
		            intent.putExtra("Names",names);	
		            intent.putExtra("Ids",ids);
		            intent.putExtra("Mobiles",mobiles);
	             	intent.setClass(ProductListActivity.this,SendMessageActivity.class);
	             	startActivity(intent);
	             	// Selection mode ends only after a message is started; with nothing checked
	             	// the mode stays on and a toast is shown.
	             	tvZylx.setVisibility(View.VISIBLE);
	    		    tvZdlx.setVisibility(View.VISIBLE);
	    		    tvEnter.setVisibility(View.GONE);
	    		    tvCancel.setVisibility(View.GONE);
	    		    adapter.setCheck(false);
	    		    adapter.notifyDataSetChanged();
	    		}else{
	    			Toast.makeText(ProductListActivity.this, "至少选择一位联系人哦", Toast.LENGTH_SHORT).show();
	    		}
	    	}
	    });
	    tvCancel.setOnClickListener(new View.OnClickListener(){
	    	@Override
			public void onClick(View v) {
	    		tvZylx.setVisibility(View.VISIBLE);
	    		tvZdlx.setVisibility(View.VISIBLE);
	    		tvEnter.setVisibility(View.GONE);
	    		tvCancel.setVisibility(View.GONE);
	    		adapter.setCheck(false);
	    		adapter.notifyDataSetChanged();
	    	}
	    });
	}
	private void reselfList(){
		adapter=new SearchAdapter(ProductListActivity.this,productList);
		lvMyList.setAdapter(adapter);
		// BOTH enables pull-down (reload from page 1) and pull-up (next page with the current
		// pageNo).
		lvMyList.setMode(PullToRefreshBase.Mode.BOTH);
		lvMyList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
	        @Override
	        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
	        	pageNo=1;
	        	loadList();
	        }
	
	        @Override
	        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	        	loadList();
	        }
        });
	}
	/**
	 * Every load first leaves selection mode, since the rows being selected are about to change,
	 * then shows progress until the callback hides it.
	 */
	private void loadList(){
	    tvZylx.setVisibility(View.VISIBLE);
	    tvZdlx.setVisibility(View.VISIBLE);
	    tvEnter.setVisibility(View.GONE);
	    tvCancel.setVisibility(View.GONE);
	    adapter.setCheck(false);
	    adapter.notifyDataSetChanged();
	    showProgress("正在加载...");
	    // seq is taken on the main thread before the thread starts; if another load begins before
	    // this one's response is delivered, loadSeq has moved on and the stale response is dropped
	    // in the posted check below.
	    final int seq=++loadSeq;
        new Thread() {
			@Override
			public void run() {
				// Defaults to "noData" so every failure path still sends a body that the success
				// parser treats as empty.
				String getHttpObj = "noData";
				int iReturnCode = 0;
				try {
					// Result codes in message.what: 1 for HTTP 200 with the body, -4 for any other
					// HTTP status, -1 when NetworkUtils reports no network, -3 for any exception.
					if(NetworkUtils.getCacheNetState()){
	    				GlobalApp gApp = GlobalApp.getGlobalApp();	
			    		Map<String, String> mapPost = new HashMap<String, String>();
						mapPost.put("PageSize", pageSize+"");//每页行数
						mapPost.put("PageNo", pageNo+"");//页码
						// The search text is URL-encoded as UTF-8 before
						// CommFunClass.getHttpRequestXML puts the parameters into the request URL
						// path.
						mapPost.put("SearchStr", URLEncoder.encode(etSearch.getText().toString(),"utf-8"));//搜索词
						mapPost.put("CityNo",cityNo);//区域
						mapPost.put("ClassID",classes);//分类
						mapPost.put("ProType",proType);//出售出租
						mapPost.put("MemberType",memberType);//个人企业
						mapPost.put("ScreenPrice",screenPrice);//按价格排序
						mapPost.put("ScreenTotal",screenTotal);//按评分排序
						mapPost.put("ScreenPopu",screenPopu);//按人气排序
						String urlstr = gApp.GetAppConfig().getGetMainUrl() + "Product/getProList/" + CommFunClass.getHttpRequestXML(mapPost);
						URL url = new URL(urlstr);
						CommFunClass.LogE(urlstr);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
						conn.setRequestMethod("POST");
						// Waits at most 5000 ms for data once connected; a timeout throws and is
						// reported as -3.
						conn.setReadTimeout(5000);
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream inputStream = conn.getInputStream();
							String inputStr = CommFunClass.getUTF8String(inputStream);
							getHttpObj = inputStr;
							iReturnCode = 1;
						} else {
							iReturnCode = -4;
						}
					} else {
						iReturnCode = -1;
					}
				} catch (Exception e) {
					iReturnCode = -3;
					e.printStackTrace();
				}
				final Message httpMessage = mainhandler.obtainMessage();
				httpMessage.what = iReturnCode;
				httpMessage.obj = getHttpObj;
				// Delivered on the main thread only if no later load has started since this one.
				mainhandler.post(new Runnable() {
					@Override
					public void run() {
						// Example: loads 1 and 2 both start, and load 1's response arrives after
						// load 2 began, so seq 1 differs from loadSeq 2 and it is ignored, keeping
						// its rows from being mixed into the newer list.
						if(seq==loadSeq){
							mainhandler.dispatchMessage(httpMessage);
						}
					}
				});
			}
		}.start();
	}
	private void initView() {
		 // Builds the four popup views: each group list pairs with a SparseArray keyed by group
		 // index, whose LinkedList holds that group's child choices.
		 expandTabView = (ExpandTabView) findViewById(R.id.etvScreen);
		 ArrayList<String> citysgroups = new ArrayList<String>();
		 SparseArray<LinkedList<String>> cityschildren = new SparseArray<LinkedList<String>>();   
		 List<Map<String,Object>> parents=CitysDBUtil.getInstance(this).getParent();
		 // Index 0 is the whole-country entry, so each database parent i is stored at i+1.
		 citysgroups.add("全国");
		 LinkedList<String> defaultlinked=new LinkedList<String>();
		 defaultlinked.add("全国");
		 cityschildren.put(0, defaultlinked);
		 for(int i=0;i<parents.size();i++){
			String parentName=(String)parents.get(i).get("SHORTNAME");
		    String parentFullName=(String)parents.get(i).get("AREANAME");
		    citysgroups.add(parentName);
		    List<Map<String,Object>> childs=CitysDBUtil.getInstance(this).getByParent(((Integer)parents.get(i).get("ID")).toString());
		    LinkedList<String> linked=new LinkedList<String>();
		    // A province's child list starts with its full name, then every child whose short name
		    // differs from the parent's, so a city sharing the parent's name is not listed twice.
		    linked.add(parentFullName);
    		for(int j=0;j<childs.size();j++){
    			String childName=(String)childs.get(j).get("SHORTNAME");
    			if(!childName.equals(parentName)){
                    linked.add(childName);
    			}
    		}
    		cityschildren.put(i+1, linked);
		 }
		 /**类型**/
		 ArrayList<String> typesgroups = new ArrayList<String>();
		 SparseArray<LinkedList<String>> typeschildren = new SparseArray<LinkedList<String>>();   
		 List<Map<String,String>> typesparent=ClassDBUtil.getInstance(this).getParentClass();
		 typesgroups.add("全部");
		 LinkedList<String> defaultlinked1=new LinkedList<String>();
		 defaultlinked1.add("全部");
		 typeschildren.put(0, defaultlinked1);
		 // Same layout as the cities: parent class i at index i+1, its list starting with the
		 // parent's own name followed by its child classes.
		 for(int i=0;i<typesparent.size();i++){
		    typesgroups.add(typesparent.get(i).get("ClassName"));
		    List<Map<String,String>> childs=ClassDBUtil.getInstance(this).getClassByParent(typesparent.get(i).get("ClassID"));
		    LinkedList<String> linked=new LinkedList<String>();
		    linked.add(typesparent.get(i).get("ClassName"));
  		    for(int j=0;j<childs.size();j++){
  		        linked.add(childs.get(j).get("ClassName"));
  		    }
  		    typeschildren.put(i+1, linked);
		 }
		 /**排序**/
		 ArrayList<String> ordergroups = new ArrayList<String>();
		 SparseArray<LinkedList<String>> orderchildren = new SparseArray<LinkedList<String>>();
		 // Sort groups map to children by index; the texts of the children are matched exactly in
		 // the viewScreen listener, so changing them here breaks the sort choice.
		 ordergroups.add("默认");
		 ordergroups.add("价格");
		 ordergroups.add("人气");
		 ordergroups.add("评分");
	     LinkedList<String> orderlinked=new LinkedList<String>();
		 orderlinked.add("综合排序");
		 orderchildren.put(0, orderlinked);
		 LinkedList<String> orderlinked1=new LinkedList<String>();
		 orderlinked1.add("价格由低到高");
		 orderlinked1.add("价格由高到低");
		 orderchildren.put(1, orderlinked1);
		 LinkedList<String> orderlinked2=new LinkedList<String>();
		 orderlinked2.add("人气由低到高");
		 orderlinked2.add("人气由高到低");
		 orderchildren.put(2, orderlinked2);
		 LinkedList<String> orderlinked3=new LinkedList<String>();
		 orderlinked3.add("评分由低到高");
		 orderlinked3.add("评分由高到低");
		 orderchildren.put(3, orderlinked3);
		 /**筛选**/
		 ArrayList<String> screengroups = new ArrayList<String>();
		 SparseArray<LinkedList<String>> screenchildren = new SparseArray<LinkedList<String>>();   
		 // Filter group 0 holds the rent/sell choices and group 1 the personal/company choices.
		 screengroups.add("租售类型");
		 screengroups.add("会员类型");
	     LinkedList<String> screenlinked=new LinkedList<String>();
	     screenlinked.add("出租");
	     screenlinked.add("出售");
		 screenchildren.put(0, screenlinked);
		 LinkedList<String> screenlinked1=new LinkedList<String>();
		 screenlinked1.add("个人");
		 screenlinked1.add("企业");
		 screenchildren.put(1, screenlinked1);
	     viewCity = new ViewCity(this,citysgroups,cityschildren);
		 viewType = new ViewCity(this,typesgroups,typeschildren);
		 viewScreen = new ViewCity(this,ordergroups,orderchildren);
		 viewZslx = new ViewScreen(this,screengroups,screenchildren);
		 viewZslx.setOnClickListener(new View.OnClickListener(){
	    	@Override
			public void onClick(View v) {
	    		new AlertDialog.Builder(ProductListActivity.this)
  	          .setTitle("筛选")
  	          .setMultiChoiceItems(Screenlist, checkedScreenItems,new DialogInterface.OnMultiChoiceClickListener(){
			        @Override
			        public void onClick(DialogInterface dialogInterface, int i, boolean b) {
			        }
			      }).setPositiveButton("确定",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	// Indices follow Screenlist: 0 and 1 are rent and sell, 2 and 3 are
                        	// personal and company. For each pair, exactly one tick gives "1" or
                        	// "2", while both or neither give "3", so ticking only 1 and 2 sends
                        	// proType "2" and memberType "1".
                        	proType="3";
                        	memberType="3";
                        	if(checkedScreenItems[0]&&checkedScreenItems[1]){
                        		proType="3";
                        	}else{
	                        	if(checkedScreenItems[0]){
	                        		proType="1";
	                        	}
                        	    if(checkedScreenItems[1]){
	                        		proType="2";
	                        	}
                        	}
                        	if(checkedScreenItems[2]&&checkedScreenItems[3]){
                        		memberType="3";
                        	}else{
	                        	if(checkedScreenItems[2]){
	                        		memberType="1";
	                        	}
                        	    if(checkedScreenItems[3]){
                        	    	memberType="2";
	                        	}
                        	}
                        	// Clears the rows and resets to page 1 directly, since this path does
                        	// not go through onRefresh.
                        	productList.clear();
                        	pageNo=1;
                        	loadList();
                        }
                  }).setNegativeButton("取消",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                  }).show();
	    	}
	    });
	}
	private void initVaule() {
		mViewArray.add(viewCity);
		mViewArray.add(viewType);
		mViewArray.add(viewScreen);
		mViewArray.add(viewZslx);
		ArrayList<String> mTextArray = new ArrayList<String>();
		// The first tab title is intentCity when set, otherwise the whole-country label.
		if(!"".equals(intentCity)){
			mTextArray.add(intentCity);
		}else{
			mTextArray.add("全国");
		}
		mTextArray.add("类别");
		mTextArray.add("排序");
		mTextArray.add("筛选");
		expandTabView.setValue(mTextArray, mViewArray);
	}
	private void initListener() {
		viewCity.setOnSelectListener(new ViewCity.OnSelectListener() {
			@Override
			public void getValue(String showText) {
				// The whole-country choice clears the city filter; otherwise the name is looked up
				// in the city database, and a name with no ID also clears the filter.
				if("全国".equals(showText)){
					cityNo="";
				}else{
					Integer cityId=CitysDBUtil.getInstance(ProductListActivity.this).getIdByName(showText);
					if(cityId!=null){
					    cityNo=cityId.toString();  
	            	}else{
	            	    cityNo="";
	            	}
				}
				// The city tab's title becomes the chosen name, while the other tabs keep a fixed
				// label.
				onRefresh(viewCity,showText);
			}
		});
		viewType.setOnSelectListener(new ViewCity.OnSelectListener() {
			@Override
			public void getValue(String showText) {
				// "全部" clears the class filter; any other name is mapped to its class ID, and an
				// unknown name also clears it.
				if("全部".equals(showText)){
					classes="";
				}else{
					Integer classid=ClassDBUtil.getInstance(ProductListActivity.this).getIdByName(showText);
					if(classid!=null){
					    classes=classid.toString();  
	            	}else{
	            	    classes="";
	            	}
				}
				onRefresh(viewType,"类别");
			}
		});
		viewScreen.setOnSelectListener(new ViewCity.OnSelectListener() {
			@Override
			public void getValue(String showText) {
				// All three sort keys are cleared first so only one is ever sent; "综合排序" matches
				// none of the texts below and leaves all empty.
				screenPrice="";
				screenTotal="";
				screenPopu="";
                if("价格由低到高".equals(showText)){
                	screenPrice="asc";
                }
                if("价格由高到低".equals(showText)){
                	screenPrice="desc";
                }
                if("人气由低到高".equals(showText)){
                	screenPopu="asc";
                }
                if("人气由高到低".equals(showText)){
                	screenPopu="desc";
                }
                if("评分由低到高".equals(showText)){
                	screenTotal="asc";
                }
                if("评分由高到低".equals(showText)){
                	screenTotal="desc";
                }
				onRefresh(viewScreen,"排序");
			}
		});
		viewZslx.setOnSelectListener(new ViewScreen.OnSelectListener() {
			@Override
			public void getValue(String showText) {
				// Each choice sets one filter and clears the other, then reloads.
				proType="";
                memberType="";				
				if("出租".equals(showText)){
                	proType="1";
                }
                if("出售".equals(showText)){
                	proType="2";
                }
                if("个人".equals(showText)){
                	memberType="1";
                }
                if("企业".equals(showText)){
                	memberType="2";
                }
				onRefresh(viewZslx,"筛选");
			}
		});
	}
	/**
	 * Shared by every popup choice: clears the rows and restarts from page 1, closes the open
	 * popup, then updates the tab title only when it differs and the view is registered in
	 * mViewArray.
	 */
	private void onRefresh(View view,String showText){
		productList.clear();		
		pageNo=1;
		loadList();
		expandTabView.onPressBack();
		int position = getPositon(view);
		if (position >= 0 && !expandTabView.getTitle(position).equals(showText)) {
			expandTabView.setTitle(showText, position);
		}
	}
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first; the
	 * separator suffix keeps a sibling such as "product2" from matching "product". Any IOException
	 * counts as outside.
	 */
	private static boolean isInsideDir(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Matches by reference, returning the tab index or -1 for a view not in mViewArray.
	 */
	private int getPositon(View tView) {
		for (int i = 0; i < mViewArray.size(); i++) {
			if (mViewArray.get(i) == tView) {
				return i;
			}
		}
		return -1;
	}
	@Override
	public void onBackPressed() {
		// Back first goes to expandTabView; the activity finishes only when onPressBack returns
		// false.
		if (!expandTabView.onPressBack()) {
			finish();
		}
	}
	/**
	 * Labels and tick flags are parallel arrays indexed 0 to 3; the confirm handler of the
	 * multi-choice dialog reads the flags by these positions.
	 */
	private String[] Screenlist={"出租","出售","个人","企业"};
    private boolean [] checkedScreenItems = new boolean[]{
    	false,false,false,false
    };
}
